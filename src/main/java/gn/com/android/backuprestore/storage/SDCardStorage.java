/*
 * SD card storage that counts as present only when both /mnt/sdcard and /mnt/sdcard2 are usable,
 * and then resolves to /mnt/sdcard. Fullness compares free bytes from StatFs against a threshold.
 */
package gn.com.android.backuprestore.storage;

import android.content.Context;

import gn.com.android.backuprestore.R;

import java.io.File;
import java.io.IOException;

public class SDCardStorage extends  AbstractStorage{

    /**
     * The same 2 MiB floor that InternalStorage uses.
     */
    public static final long MIN_RAMAINING_SPACE = 2 * 1024 * 1024;

    @Override
    public boolean exist() {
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
        // Both directories are required, so with only /mnt/sdcard this storage is absent and
        // InternalStorage resolves to that directory instead.
        return sdcardExist && sdcard2Exist;
    }

    @Override
    public String getStorageName(Context applicationContext) {
        return applicationContext.getString(R.string.sd_card_storage);
    }

    @Override
    public int getStorageID() {
        return Storage.SDCARD_STORAGE_ID;
    }

    @Override
    public String getCanonicalPath() {
        String ret = null;
        if (!exist()) {
            ret = null;
        } else {
            try {
                // Reached only after exist() succeeded, so /mnt/sdcard was readable and writable
                // just before.
                ret = new File(SDCARD_DIR).getCanonicalPath();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                ret = SDCARD_DIR;
            }
        }
        return ret;
    }

    @Override
    public boolean isFull() {
        // Strict less-than, as in InternalStorage: exactly the floor free counts as not full.
        return getRemainedSize() < MIN_RAMAINING_SPACE;
    }

    @Override
    public boolean isFull(long limit) {
        return getRemainedSize() < limit;
    }
}
