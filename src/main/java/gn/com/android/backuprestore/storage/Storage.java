package gn.com.android.backuprestore.storage;

import android.content.Context;

/**
 * Contract for one backup location. Implementations compare equal by storage ID.
 */
public interface Storage {
    /**
     * These IDs are the equality and hash keys, so each storage kind needs a distinct value.
     */
    int INTERNAL_STORAGE_ID = 2000;
    int SDCARD_STORAGE_ID = 1000;

    /**
     * When this is false, the implementations shown return null from getCanonicalPath().
     */
    boolean exist();

    /**
     * @return  The storage shown name
     */
    String getStorageName(Context context);

    /**
     * @return  The storage Id, defined by this application
     */
    int getStorageID();

    /**
     * @return: canonical path is the unique path to find the direactory or file
     * Note:
     * 1. Normally, It could be get by calling <code>File.getCanonicalPath()</code>
     * such as </code>File file = new File("/sdcard//backup"); System.out.println("canonicalPath: " + file.getCanonicalPath());</code>
     * Output maybe:
     * </code>canonicalPath: /storage/sdcard0/backup</code>
     * 2. Also, the canonical path maybe a logicalPAth which is unreached path actually
     */
    String getCanonicalPath();

    /**
     * @return if the current storage is full
     */
    boolean isFull();

    /**
     * @Param limit The minimize remaining Size
     * @return if the current storage is full
     */
    boolean isFull(long limit);

    /**
     * @return the current storage remained size
     */
    long getRemainedSize();

    /**
     * @return the current storage total size
     */
    long getTotalSize();

    /**
     *
     * @param fileCanonicalPath
     * @return true if the storage contains the fileCanonicalPath
     */
    boolean isInThisStorage (String fileCanonicalPath);

    /**
     * @return current backup's save path
     */
    BackupPath getSavePath(Context context);

    /**
     * @return current backup's save path String
     */
    String getSavePathString(Context context);


}
