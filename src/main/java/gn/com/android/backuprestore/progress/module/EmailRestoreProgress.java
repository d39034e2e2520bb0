/*
 * Progress item for restoring email, keyed to the email module id shared with the backup item,
 * with two steps.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.DeSerializeStep;
import gn.com.android.backuprestore.progress.step.WriteToSystemStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class EmailRestoreProgress extends AbstractProgressItem{

    @Override
    public long getType() {
        return ModuleName.MODULE_EMAIL;
    }

    /**
     * Deserialize is registered first, then write-to-system, each with 1000.
     */
    public EmailRestoreProgress() {
        //init default step info
        addStepInfo(new DeSerializeStep(1000));
        addStepInfo(new WriteToSystemStep(1000));

    }
}
