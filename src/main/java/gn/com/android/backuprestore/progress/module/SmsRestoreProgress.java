/*
 * Progress item for restoring SMS, sharing the SMS module id with the backup item and made of two
 * steps.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.DeSerializeStep;
import gn.com.android.backuprestore.progress.step.WriteToSystemStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class SmsRestoreProgress extends AbstractProgressItem {

    public SmsRestoreProgress() {
        super();
        // Deserialize gets 1000 and writing 23637, nearly 24 times as much.
        addStepInfo(new DeSerializeStep(1000));
        addStepInfo(new WriteToSystemStep(23637));
    }

    @Override
    public long getType() {
        return ModuleName.MODULE_SMS;
    }
}
