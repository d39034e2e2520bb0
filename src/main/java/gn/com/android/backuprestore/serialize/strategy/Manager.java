package gn.com.android.backuprestore.serialize.strategy;

public class Manager {
    public Serialize getSerializeByModule(long module){
        return module == 1L ? new Contacts() : new Common();
    }
}
