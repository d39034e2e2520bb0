/*
 * Progress item for restoring alarms; it shares the alarm module id with the backup item but
 * registers only two steps.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.DeSerializeStep;
import gn.com.android.backuprestore.progress.step.WriteToSystemStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class AlarmRestoreProgress extends AbstractProgressItem{

    @Override
    public long getType() {
        return ModuleName.MODULE_ALARM;
    }

    /**
     * Deserialize is added before write-to-system, and both get the same value, 1000.
     */
    public AlarmRestoreProgress() {
        //init default step info
        addStepInfo(new DeSerializeStep(1000));
        addStepInfo(new WriteToSystemStep(1000));

    }
}
