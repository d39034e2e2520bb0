/*
 * Internal storage backed by whichever fixed card directory is usable, meaning it exists and is
 * readable and writable: /mnt/sdcard2 first, then /mnt/sdcard. exist is true when either directory
 * qualifies, getCanonicalPath resolves the preferred one or returns null, and fullness compares
 * free bytes against a threshold.
 */
package gn.com.android.backuprestore.storage;

import android.content.Context;

import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.util.LogUtils;

import java.io.File;
import java.io.IOException;

public class InternalStorage extends AbstractStorage {
    private static final String TAG = "InternalStorage";
    /**
     * 2 MiB, or 2,097,152 bytes, the floor that isFull() uses.
     */
    public static final long MIN_REMAINING_SPACE = 2 *1024*1024;

    @Override
    public boolean exist() {
        boolean ret = false;
        boolean sdcardExist = false;
        File sdcard = new File(SDCARD_DIR);

        if (sdcard.exists() && sdcard.canRead() && sdcard.canWrite()) {
            sdcardExist = true;
        }
        boolean sdcard2Exist = false;
        File sdcard2 = new File(SDCARD2_DIR);
        if (sdcard2.exists() && sdcard2.canRead() && sdcard2.canWrite()) {
            sdcard2Exist = true;
        }
        // Either directory is enough here, whereas SDCardStorage needs both.
        ret = sdcardExist || sdcard2Exist;
        return ret;
    }

    @Override
    public String getStorageName(Context applicationContext) {
        return applicationContext.getString(R.string.internal_storage);
    }

    @Override
    public int getStorageID() {
        return Storage.INTERNAL_STORAGE_ID;
    }

    @Override
    public String getCanonicalPath() {
        String ret = null;
        if (!exist()) {
            ret = null;
        } else {
            // sdcard2 is tried first, so when both directories are usable this storage resolves to
            // sdcard2 while SDCardStorage takes sdcard.
            File sdcard2 = new File(SDCARD2_DIR);
            if (sdcard2.exists() && sdcard2.canRead() && sdcard2.canWrite()) {
                try {
                    ret = sdcard2.getCanonicalPath();
                } catch (IOException ioe) {
                    LogUtils.loge(TAG, "getCanonicalPath exception", ioe);
                    // If canonicalization fails, the raw directory string is returned so callers
                    // still get a path.
                    ret = SDCARD2_DIR;
                }
            } else {
                File sdcard = new File(SDCARD_DIR);
                if (sdcard.exists() && sdcard.canRead() && sdcard.canWrite()) {
                    try {
                        ret = sdcard.getCanonicalPath();
                    } catch (IOException ioe) {
                        LogUtils.loge(TAG, "getCanonicalPath exception", ioe);
                        ret = SDCARD_DIR;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public boolean isFull() {
        // E.g. 1,500,000 free bytes is below 2,097,152, so the storage counts as full.
        return getRemainedSize() < MIN_REMAINING_SPACE;
    }

    @Override
    public boolean isFull(long limit) {
        // Strict less-than: exactly limit bytes free counts as not full.
        return getRemainedSize() < limit;
    }
}
