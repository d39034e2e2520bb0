package gn.com.android.backuprestore.device;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Stand-in for the phone itself under Robolectric: it gives the phone the storage that the code
 * names (/mnt/sdcard) as a folder on this machine with a size.
 */
public class Device {
    public static final String SDCARD = "/mnt/sdcard";

    /**
     * Creates the storage folder and gives it 64 MB free of 128 MB.
     */
    public static void mountStorage() {
        new File(SDCARD).mkdirs();
        ShadowStatFs.registerStats(SDCARD, 32768, 16384, 16384);
    }

    /**
     * Registers the stand-ins for the phone's contacts, messages and call log providers.
     */
    public static void registerProviders() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    /**
     * Removes the backups left in the storage folder.
     */
    public static void clearStorage() {
        delete(new File(SDCARD, "backup"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
