/*
 * Progress item for backing up APKs, keyed to the APK module id, with read, entity-list and
 * serialize steps.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.CreateEntityListStep;
import gn.com.android.backuprestore.progress.step.ReadFromSystemStep;
import gn.com.android.backuprestore.progress.step.SerializeStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class ApkBackupProgress extends AbstractProgressItem {
    public ApkBackupProgress() {
        super();
        // The doubled parentheses change nothing; each of the three steps is built with 1000, as
        // in the alarm backup item.
        addStepInfo(new ReadFromSystemStep((1000)));
        addStepInfo(new CreateEntityListStep((1000)));
        addStepInfo(new SerializeStep((1000)));
    }
    @Override
    public long getType() {
        return ModuleName.MODULE_APK;
    }
}
