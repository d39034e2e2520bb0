/*
 * Progress item for backing up settings, returning the settings module id and registering read,
 * entity-list and serialize steps.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.CreateEntityListStep;
import gn.com.android.backuprestore.progress.step.ReadFromSystemStep;
import gn.com.android.backuprestore.progress.step.SerializeStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class SettingsBackupProgress extends AbstractProgressItem {
    @Override
    public long getType() {
        return ModuleName.MODULE_SETTINGS;
    }

    public SettingsBackupProgress() {
        super();

        // Values rise from 3000 for reading to 29714 for list building, then drop to 12000 for
        // serialization.
        addStepInfo(new ReadFromSystemStep(3000));
        addStepInfo(new CreateEntityListStep(29714));
        addStepInfo(new SerializeStep(12000));
    }
}
