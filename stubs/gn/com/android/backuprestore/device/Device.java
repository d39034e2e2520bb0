/*
 * The storage folder is a real folder on disk that lasts from test to test, so clearStorage has to
 * remove old backups.
 */
package gn.com.android.backuprestore.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

/**
 * Stand-in for the phone itself under Robolectric: it gives the phone the storage that the code
 * names (/mnt/sdcard) as a folder on this machine with a size, and, for a phone with the calendar
 * and e-mail features, their properties, the calendar provider and the assist service.
 */
public class Device {
    public static final String SDCARD = "/mnt/sdcard";
    /**
     * SystemDataGroup reads the phone's properties once per Robolectric sandbox. A test class for
     * a phone with calendar and e-mail names this package, which holds no class, in
     * {@code @Config(instrumentedPackages = ...)}: that gives it a sandbox of its own, apart from
     * the tests of a phone without them.
     */
    public static final String FULL_PHONE = "gn.com.android.backuprestore.fullphone";

    /**
     * Creates the storage folder and gives it 64 MB free of 128 MB.
     */
    public static void mountStorage() {
        new File(SDCARD).mkdirs();
        // With ShadowStatFs's 4096-byte blocks, 32768 blocks make 128 MB and 16384 blocks make 64
        // MB.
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

    /** The names in the backup folder; none while it does not exist. */
    public static String[] backups() {
        String[] names = new File(SDCARD, "backup/BackupRestore").list();
        return names == null ? new String[0] : names;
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

    /**
     * Gives the phone the properties of a phone with calendar and e-mail. SystemDataGroup reads
     * them once, when it is loaded, so this must run before that.
     */
    public static void setPhoneProperties() {
        ShadowSystemProperties.override("ro.gn.calendar.prop", "yes");
        ShadowSystemProperties.override("ro.gn.email.prop", "yes");
    }

    /**
     * Registers the phone's calendar provider, with no calendar, events or reminders yet.
     */
    public static void installCalendar() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
    }

    /**
     * Installs the assist service, with no e-mail accounts yet, so that a bind with its action
     * reaches it.
     */
    public static AssistService connectAssistService() {
        AssistService service = new AssistService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("gn.com.android.backuprestore.ASSIST"),
                new ComponentName("gn.com.android.backuprestore.assist", AssistService.class.getName()),
                service);
        return service;
    }
}
