/*
 * Progress item for restoring settings, keyed to the settings module id shared with the backup
 * item.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.DeSerializeStep;
import gn.com.android.backuprestore.progress.step.WriteToSystemStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class SettingsRestoreProgress extends AbstractProgressItem {
    @Override
    public long getType() {
        return ModuleName.MODULE_SETTINGS;
    }

    public SettingsRestoreProgress() {
        super();
        // Writing gets 329809, the largest value in any of these items and about 17 times the
        // deserialize value.
        addStepInfo(new DeSerializeStep(19238));
        addStepInfo(new WriteToSystemStep(329809));
    }
}
