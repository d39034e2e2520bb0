/*
 * Progress item for backing up SMS under the SMS module id, with read, entity-list and serialize
 * steps registered in that order.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.CreateEntityListStep;
import gn.com.android.backuprestore.progress.step.ReadFromSystemStep;
import gn.com.android.backuprestore.progress.step.SerializeStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class SmsBackupProgress extends AbstractProgressItem {
    public SmsBackupProgress() {

        super();
        // Reading gets 1536, far below the 11144 and 11608 given to list building and
        // serialization.
        addStepInfo(new ReadFromSystemStep(1536));
        addStepInfo(new CreateEntityListStep(11144));
        addStepInfo(new SerializeStep(11608));
    }
    @Override
    public long getType() {
        return ModuleName.MODULE_SMS;
    }
}
