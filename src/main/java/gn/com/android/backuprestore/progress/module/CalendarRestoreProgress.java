/*
 * Progress item for restoring calendar data under the calendar module id, made of a deserialize
 * step followed by a write-to-system step.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.DeSerializeStep;
import gn.com.android.backuprestore.progress.step.WriteToSystemStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class CalendarRestoreProgress extends AbstractProgressItem {
    @Override
    public long getType() {
        return ModuleName.MODULE_CALENDAR;
    }

    public CalendarRestoreProgress() {
        super();
        // Both steps get the same value, 1000.
        addStepInfo(new DeSerializeStep(1000));
        addStepInfo(new WriteToSystemStep(1000));
    }
}
