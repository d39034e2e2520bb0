/*
 * Contract for a module that can export its data to an EntityList and restore it from one, plus a
 * listener type for progress reports.
 */
package gn.com.android.backuprestore.business;

import android.content.Context;

import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.entity.EntityList;

/**
 * Defines read and write to system interface.
 *
 */
public interface ReadWriteSystemData {

    /**
     * Read the data from system ROM and compose them to an entity list.
     * 
     * @param context
     *            context for read.
     * @return entity list which hold the entities read from system data.
     * @throws StopFlag.StopException
     *             when stop is triggered by user.
     */
    public EntityList readFromSystem(Context context) throws StopFlag.StopException;

    /**
     * Restore the data to system from entity list.
     * 
     * @param context
     *            context for write.
     * @param list
     *            entity list which hold the entity to restore.
     * @return false if error occur while write to system data.
     */
    public boolean writeToSystem(Context context, EntityList list) throws Exception;

    /**
     * Get the module for which this class describes.
     * 
     * @return the module described by this class.
     */
    public long getModule();

    /**
     * Interface to monitor progress.
     * 
     */
    public static interface Feedback {
        /**
         * Receives progress for a module: step names the phase (the managers pass OperationMode
         * constants), and position and total measure progress within it. The managers send
         * position equal to total when a phase ends.
         */
        public void updatePosition(long module, int step, long position, long total);
    }
}
