/*
 * Progress item for backing up the call log under the call log module id, with three steps
 * registered in read, entity-list, serialize order.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.CreateEntityListStep;
import gn.com.android.backuprestore.progress.step.ReadFromSystemStep;
import gn.com.android.backuprestore.progress.step.SerializeStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class CallLogBackupProgress extends AbstractProgressItem {
    public CallLogBackupProgress() {
        super();

        // Read gets only 154, while list building (11974) and serialization (12260) get values
        // close to each other.
        addStepInfo(new ReadFromSystemStep(154));
        addStepInfo(new CreateEntityListStep(11974));
        addStepInfo(new SerializeStep(12260));
    }


    @Override
    public long getType() {
        return ModuleName.MODULE_CALLLOG;
    }
}
