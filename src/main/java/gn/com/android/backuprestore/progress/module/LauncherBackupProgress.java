/*
 * Progress item for backing up launcher data under the launcher module id; it is the only backup
 * item here with a fourth step.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.CreateEntityListStep;
import gn.com.android.backuprestore.progress.step.ReadFromSystemStep;
import gn.com.android.backuprestore.progress.step.SerializeStep;
import gn.com.android.backuprestore.progress.step.UpdateDataStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class LauncherBackupProgress extends AbstractProgressItem {

    public LauncherBackupProgress() {
        super();

        addStepInfo(new ReadFromSystemStep(2870));
        addStepInfo(new CreateEntityListStep(24280));
        addStepInfo(new SerializeStep(13440));
        // UpdateDataStep is added last, after serialization, and its 31000 is the largest value of
        // the four.
        addStepInfo(new UpdateDataStep(31000));
    }

    @Override
    public long getType() {
        return ModuleName.MODULE_LAUNCHER;
    }

}
