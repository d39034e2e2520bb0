/*
 * Serializes one module's entities by handing them to the strategy that a shared static Manager
 * picks for that module, passing along the Feedback set through addOnSerializerListener.
 */
package gn.com.android.backuprestore.serialize.jackson;

import gn.com.android.backuprestore.serialize.EntitySerializer;
import gn.com.android.backuprestore.serialize.Feedback;
import gn.com.android.backuprestore.serialize.SerializerType;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.strategy.Manager;

import java.util.List;

public class SerializerByJackson implements EntitySerializer {
    private static Manager mSerializeManager = new Manager();
    private Feedback feedback;

    @Override
    public void addOnSerializerListener(Feedback feedback) {
        this.feedback = feedback;
    }

    @Override
    public int getType() {
        return SerializerType.JACKSON;
    }

    @Override
    public List<byte[]> serialize(List<Entity> list) throws Exception {
        // The module code is read from the first element, so the list must be non-empty and hold a
        // single module. The strategies call updatePosition on the feedback with no check, so a
        // listener must be added before serialize.
        return mSerializeManager.getSerializeByModule(list.get(0).getModuleCode()).serialize(list,feedback);
    }

}
