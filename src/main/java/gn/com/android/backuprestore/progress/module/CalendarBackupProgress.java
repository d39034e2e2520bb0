/*
 * Progress item for backing up calendar data, returning the calendar module id and registering
 * read, entity-list and serialize steps.
 */
package gn.com.android.backuprestore.progress.module;

import gn.com.android.backuprestore.progress.AbstractProgressItem;
import gn.com.android.backuprestore.progress.step.CreateEntityListStep;
import gn.com.android.backuprestore.progress.step.ReadFromSystemStep;
import gn.com.android.backuprestore.progress.step.SerializeStep;
import gn.com.android.backuprestore.serialize.util.ModuleName;

public class CalendarBackupProgress extends AbstractProgressItem {
    @Override
    public long getType() {
        return ModuleName.MODULE_CALENDAR;
    }

    public CalendarBackupProgress() {
        super();
        // The L suffix makes these long literals; their values equal the int 1000 used by sibling
        // items such as the calendar restore item.
        addStepInfo(new ReadFromSystemStep(1000L));
        addStepInfo(new CreateEntityListStep(1000L));
        addStepInfo(new SerializeStep(1000L));
    }
}
