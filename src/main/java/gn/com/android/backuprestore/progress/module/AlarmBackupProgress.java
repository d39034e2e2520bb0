/*
 * Progress item for backing up alarms, identified by the alarm module id and built from three
 * registered steps: read from system, build the entity list, serialize.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.CreateEntityListStep;
import gn.com.android.backuprestore.progress.step.ReadFromSystemStep;
import gn.com.android.backuprestore.progress.step.SerializeStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class AlarmBackupProgress extends AbstractProgressItem{

    @Override
    public long getType() {
        return ModuleName.MODULE_ALARM;
    }

    /**
     * There is no explicit super() here, but Java runs the base constructor first, so addStepInfo
     * works on an initialised base; each step gets 1000.
     */
    public AlarmBackupProgress() {
        //init default step info
        addStepInfo(new ReadFromSystemStep(1000));
        addStepInfo(new CreateEntityListStep(1000));
        addStepInfo(new SerializeStep(1000));

    }
}
