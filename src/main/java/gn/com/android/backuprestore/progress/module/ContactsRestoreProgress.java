/*
 * Progress item for restoring contacts under the contact module id, with a deserialize step and
 * then a write-to-system step.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.DeSerializeStep;
import gn.com.android.backuprestore.progress.step.WriteToSystemStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class ContactsRestoreProgress extends AbstractProgressItem {


    public ContactsRestoreProgress() {
        super();

        // These evaluate to 2000 and 45000; the write value is 22.5 times the deserialize one.
        addStepInfo(new DeSerializeStep(2 * 1000));
        addStepInfo(new WriteToSystemStep(45 * 1000));
    }

    @Override
    public long getType() {
        return ModuleName.MODULE_CONTACT;
    }
}
