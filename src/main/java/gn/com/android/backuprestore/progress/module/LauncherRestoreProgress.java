/*
 * Progress item for restoring launcher data under the launcher module id, built from a deserialize
 * step and a write-to-system step.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.DeSerializeStep;
import gn.com.android.backuprestore.progress.step.WriteToSystemStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class LauncherRestoreProgress extends AbstractProgressItem {

    public LauncherRestoreProgress() {
        super();

        // Here deserialize gets 104166, more than four times the 24160 for writing.
        addStepInfo(new DeSerializeStep(104166));
        addStepInfo(new WriteToSystemStep(24160));
    }

    @Override
    public long getType() {
        return ModuleName.MODULE_LAUNCHER;
    }

}
