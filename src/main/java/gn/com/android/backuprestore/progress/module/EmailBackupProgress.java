/*
 * Progress item for backing up email, returning the email module id and registering the same three
 * step kinds as the alarm backup item.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.CreateEntityListStep;
import gn.com.android.backuprestore.progress.step.ReadFromSystemStep;
import gn.com.android.backuprestore.progress.step.SerializeStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class EmailBackupProgress extends AbstractProgressItem{

    @Override
    public long getType() {
        return ModuleName.MODULE_EMAIL;
    }

    /**
     * Java inserts an implicit super() before these calls; each step gets 1000.
     */
    public EmailBackupProgress() {
        //init default step info
        addStepInfo(new ReadFromSystemStep(1000));
        addStepInfo(new CreateEntityListStep(1000));
        addStepInfo(new SerializeStep(1000));

    }
}
