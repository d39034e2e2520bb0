/*
 * Progress item for backing up contacts, identified by the contact module id and built from read,
 * entity-list and serialize steps.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.CreateEntityListStep;
import gn.com.android.backuprestore.progress.step.ReadFromSystemStep;
import gn.com.android.backuprestore.progress.step.SerializeStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class ContactsBackupProgress extends AbstractProgressItem {

    public ContactsBackupProgress() {
        super();

        // The products give 2000, 35000 and 9000, so the entity-list step has the largest value of
        // the three.
        addStepInfo(new ReadFromSystemStep(2 * 1000));
        addStepInfo(new CreateEntityListStep(35 * 1000));
        addStepInfo(new SerializeStep(9 * 1000));
    }

    @Override
    public long getType() {
        return ModuleName.MODULE_CONTACT;
    }
}
