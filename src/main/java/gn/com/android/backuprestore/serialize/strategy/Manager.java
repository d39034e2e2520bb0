/*
 * Picks the Contacts strategy for the contact module and Common for every other module, with a new
 * instance on each call.
 */
package gn.com.android.backuprestore.serialize.strategy;

import gn.com.android.backuprestore.serialize.util.ModuleName;

public class Manager {
    public Serialize getSerializeByModule(long module){
        return module == ModuleName.MODULE_CONTACT ? new Contacts() : new Common();
    }
}
