/*
 * Progress item for restoring the call log, sharing the call log module id with the backup item.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.DeSerializeStep;
import gn.com.android.backuprestore.progress.step.WriteToSystemStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class CallLogRestoreProgress extends AbstractProgressItem {


    public CallLogRestoreProgress() {
        super();

        // The write value 157948 is about 500 times the deserialize value 313.
        addStepInfo(new DeSerializeStep(313));
        addStepInfo(new WriteToSystemStep(157948));
    }

    @Override
    public long getType() {
        return ModuleName.MODULE_CALLLOG;
    }
}
