/*
 * Shared base for the storages: each subclass supplies getCanonicalPath and getStorageID. From
 * those two values this class derives free and total bytes through StatFs, the backup save path
 * (the root plus a separator plus Utils.getBackupPath), membership tests for file paths, and
 * equality. Two storages are equal exactly when both are AbstractStorage instances with the same
 * ID, and the hash is that ID, so a hash set keeps at most one storage per ID.
 */
package gn.com.android.backuprestore.storage;

import android.content.Context;
import android.os.StatFs;

import gn.com.android.backuprestore.util.Utils;

import java.io.File;
import java.io.IOException;

public abstract class AbstractStorage implements Storage {
    public static final String SDCARD_DIR = "/mnt/sdcard";
    public static final String SDCARD2_DIR = "/mnt/sdcard2";

    /**
     * Returns false for null or empty input, or when the path cannot be canonicalized. The match
     * is a prefix test against this storage's canonical path up to a separator, so /mnt/sdcard2
     * is not inside /mnt/sdcard.
     */
    public boolean isInThisStorage (String fileCanonicalPath) {
        boolean ret = false;
        if(fileCanonicalPath == null || fileCanonicalPath.isEmpty()){
            return ret;
        }
        try {
            File file = new File(fileCanonicalPath);
            ret = Utils.addSeparatorToPath(file.getCanonicalPath())
                    .startsWith(Utils.addSeparatorToPath(getCanonicalPath()));
        } catch (IOException e){
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public long getRemainedSize() {
        // The subclasses return null from getCanonicalPath when the storage is not usable, so call
        // this only on a storage whose exist() is true.
        StatFs fs = new StatFs(getCanonicalPath());
        // covert to byte
        long blockSize = fs.getBlockSize();
        long remainedBlocks = fs.getAvailableBlocks();
        // Both factors are long, so the product cannot overflow int; e.g. 1,000,000 available
        // blocks of 4096 bytes gives 4,096,000,000.
        return remainedBlocks * blockSize;
    }

    @Override
    public long getTotalSize () {
        StatFs fs = new StatFs(getCanonicalPath());
        int blockSize = fs.getBlockSize();
        int totalBlocks = fs.getBlockCount();
        // The cast widens before multiplying; with plain ints, 1,000,000 blocks of 4096 bytes
        // would pass 2^31 and wrap.
        return (long) totalBlocks * blockSize;
    }

    @Override
    public BackupPath getSavePath(Context context) {
        String ret = getSavePathString(context);
        // A null save path, which means no canonical path and so an unusable storage, yields null
        // instead of a BackupPath.
        return ret == null? null : new BackupPath(ret, this);
    }

    @Override
    public String getSavePathString(Context context) {
        String ret = null;
        String canonicalPath = getCanonicalPath();
        if (canonicalPath != null) {
            ret = Utils.addSeparatorToPath(canonicalPath) + Utils.getBackupPath(context);
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        // The match uses the ID alone, so any two InternalStorage objects are equal, and adding a
        // second one to a HashSet leaves the set unchanged.
        if (o instanceof AbstractStorage && getStorageID() == ((Storage)o).getStorageID()){
            ret = true;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        return getStorageID();
    }
}
