/*
 * Drives backup and restore of one data module, while subclasses supply the data source and the
 * per-entity writes. readFromSystem calls readDataForBackup, pulls entities with nextEntity until
 * it returns null, and calls destroyDataForBackup at the end, including when stopped mid-loop.
 * writeToSystem brackets the per-entity writes with beforeWriteDataToSystem and
 * afterWriteAllToSystem. Stop checks run between entities, and progress goes to the optional
 * mFeedback listener set by addFeedbackListener.
 */
package gn.com.android.backuprestore.business;

import android.content.Context;

import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.EntityList;
import gn.com.android.backuprestore.serialize.entity.EntityListFactory;
import gn.com.android.backuprestore.serialize.util.OperationMode;

import java.util.List;

public abstract class AbstractBackupManager implements ReadWriteSystemData {
    public Feedback mFeedback;
    public abstract long getModule();
    protected abstract void writeEntity(Context context, Entity entity) throws Exception;

    protected abstract void readDataForBackup(Context context);

    protected abstract int getDataCount();

    protected abstract Entity nextEntity();

    protected abstract void destroyDataForBackup();

    protected abstract void beforeWriteDataToSystem(Context context);

    protected abstract void afterWriteAllToSystem(Context context);

    public EntityList readFromSystem(Context context) throws StopFlag.StopException {
        StopFlag.checkStop();
        if (mFeedback != null) {
            // Total is Integer.MAX_VALUE because the count is not known until readDataForBackup
            // has run.
            mFeedback.updatePosition(getModule(), OperationMode.READ_FROM_SYSTEM, 0, Integer.MAX_VALUE);
        }
        readDataForBackup(context);
        if (mFeedback != null) {
            mFeedback.updatePosition(getModule(), OperationMode.READ_FROM_SYSTEM, getDataCount(), getDataCount());
        }
        int count = getDataCount();
        EntityList list = EntityListFactory.newEntityList(getModule());
        Entity entity = nextEntity();
        int i = 0;
        if (mFeedback != null) {
            mFeedback.updatePosition(getModule(), OperationMode.CREATE_ENTITY_LIST, 0, count);
        }
        // Limits progress reports to about ten per module: count 250 gives step 25, so reports at
        // i = 0, 25, ..., 225 and at 249, the last one. Counts up to 10 report every entity.
        int step = count > 10 ? (count / 10) : 1;
        while (entity != null) {
            // Entities that are not effective are dropped, so the list can be shorter than count
            // while progress still runs up to count.
            if (entity.isEffective())
                list.addEntity(entity);
            entity = nextEntity();
            try {
                StopFlag.checkStop();
            } catch (StopFlag.StopException e) {
                // Releases the subclass's read data before passing the stop on.
                destroyDataForBackup();
                throw e;
            }
            if (i % step == 0 || i >= count - 1) {
                if (mFeedback != null) {
                    mFeedback.updatePosition(getModule(), OperationMode.CREATE_ENTITY_LIST, i, count);
                }
            }
            i++;
        }
        if (mFeedback != null) {
            mFeedback.updatePosition(getModule(), OperationMode.CREATE_ENTITY_LIST, count, count);
        }
        destroyDataForBackup();
        return list;
    }

    /**
     * A stop or an exception from writeEntity leaves the loop and skips afterWriteAllToSystem;
     * true is returned whenever the loop completes.
     */
    public boolean writeToSystem(Context context, EntityList list) throws Exception {
        StopFlag.checkStop();
        List<Entity> listt = list.getList();
        int count = listt.size();
        if (mFeedback != null) {
            mFeedback.updatePosition(getModule(), OperationMode.WRITE_TO_SYSTEM, 0, count);
        }
        beforeWriteDataToSystem(context);
        int step = count > 10 ? (count / 10) : 1;
        for (int i = 0; i < count; i++) {
            Entity entity = listt.get(i);
            writeEntity(context, entity);
            StopFlag.checkStop();
            if (i % step == 0 || i >= count - 1) {
                if (mFeedback != null) {
                    mFeedback.updatePosition(getModule(), OperationMode.WRITE_TO_SYSTEM, i, count);
                }
            }
        }
        afterWriteAllToSystem(context);
        if (mFeedback != null) {
            mFeedback.updatePosition(getModule(), OperationMode.WRITE_TO_SYSTEM, count, count);
        }
        return true;
    }

    public void addFeedbackListener(Feedback listener) {
        mFeedback = listener;
    }
}
