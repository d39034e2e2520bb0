/*
 * Progress item for restoring APKs, keyed to the same APK module id as its backup counterpart.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.DeSerializeStep;
import gn.com.android.backuprestore.progress.step.WriteToSystemStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class ApkRestoreProgress extends AbstractProgressItem {

    public ApkRestoreProgress() {
        super();
        // Unlike the flat 1000 of many items, the two steps get unequal values: 124000 for writing
        // is almost twice the 64000 for deserializing.
        addStepInfo(new DeSerializeStep(64000));
        addStepInfo(new WriteToSystemStep(124000));
    }

    @Override
    public long getType() {
        return ModuleName.MODULE_APK;
    }
}
