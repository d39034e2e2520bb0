package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import gn.com.android.backuprestore.device.AssistService;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.group.GroupItem;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.entity.email.Account;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.storage.FileItem;
import gn.com.android.backuprestore.storage.GBKStorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Calendar events and e-mail accounts on a phone whose properties show them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = Device.FULL_PHONE)
public class CalendarEmailTest {
    private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    private static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");

    private Application app;
    private ContentResolver resolver;
    private AssistService assist;
    private WelcomeActivity activity;

    @Before
    public void setUp() throws Exception {
        setStatic(BackupListGroups.class, "instance");
        setStatic(GlobalServices.class, "instance");
        setStatic(GBKStorageManager.class, "instance");
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Device.mountStorage();
        Device.clearStorage();
        Device.setPhoneProperties();
        Device.installCalendar();
        assist = Device.connectAssistService();
        // The phone's own calendar, with id 1.
        ContentValues calendar = new ContentValues();
        calendar.put("account_name", "Phone");
        resolver.insert(CALENDARS, calendar);
    }

    @Test
    public void backsUpAndRestoresEventsWithTheirRemindersAndEmailAccounts() throws Exception {
        addEvent("Dentist", 1000, 10, 1, 30, 2);
        addEvent("Lunch", 5000, 15, 1);
        assist.writeEmailAccount(account("ann@example.com", "imap.example.com", 993));
        assist.writeEmailAccount(account("bob@example.org", "mail.example.org", 143));
        startApp("Calendar 2, E-mail 2");

        String file = backup(2);
        List<String> accounts = new ArrayList<String>(assist.accounts);
        resolver.delete(EVENTS, null, null);
        assist.accounts.clear();
        restore(file);

        assertEquals("Dentist 1000 1 10/1 30/2, Lunch 5000 1 15/1", events());
        assertEquals(accounts, assist.accounts);
        assertTrue(accounts.get(1).contains("\"address\":\"mail.example.org\",\"port\":143"));
    }

    @Test
    public void restoreLeavesOutAnEventAlreadyThereAndGivesNoReminderToAnEventWithout()
            throws Exception {
        addEvent("Dentist", 1000, 10, 1, 30, 2);
        addEvent("Holiday", 9000);
        startApp("Calendar 2, E-mail 0");

        String file = backup(1);
        resolver.delete(EVENTS, "title = ?", new String[] {"Holiday"});
        restore(file);

        assertEquals("Dentist 1000 1 10/1 30/2, Holiday 9000 0", events());
    }

    /**
     * Adds an event to the phone's calendar, with reminders given as minutes and method pairs.
     */
    private void addEvent(String title, long start, int... reminders) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", 1);
        event.put("title", title);
        event.put("dtstart", start);
        event.put("dtend", start + 3600000);
        event.put("eventTimezone", "UTC");
        event.put("hasAlarm", reminders.length > 0 ? 1 : 0);
        long id = Long.parseLong(resolver.insert(EVENTS, event).getLastPathSegment());
        for (int i = 0; i < reminders.length; i += 2) {
            ContentValues reminder = new ContentValues();
            reminder.put("event_id", id);
            reminder.put("minutes", reminders[i]);
            reminder.put("method", reminders[i + 1]);
            resolver.insert(REMINDERS, reminder);
        }
    }

    /**
     * Each event as "title start hasAlarm minutes/method...", in start order.
     */
    private String events() {
        StringBuilder text = new StringBuilder();
        Cursor events = resolver.query(EVENTS, new String[] {"_id", "title", "dtstart", "hasAlarm"},
                null, null, "dtstart");
        while (events.moveToNext()) {
            text.append(text.length() > 0 ? ", " : "").append(events.getString(1)).append(' ')
                    .append(events.getLong(2)).append(' ').append(events.getInt(3));
            Cursor reminders = resolver.query(REMINDERS, new String[] {"minutes", "method"},
                    "event_id = ?", new String[] {events.getString(0)}, "minutes");
            while (reminders.moveToNext()) {
                text.append(' ').append(reminders.getInt(0)).append('/').append(reminders.getInt(1));
            }
            reminders.close();
        }
        events.close();
        return text.toString();
    }

    /**
     * The JSON of an account as the assist service gives it.
     */
    private static String account(String address, String server, int port) throws Exception {
        Account account = new Account();
        account.getAccountInfo().setEmailAddress(address);
        account.getAccountInfo().setSyncInterval(15);
        account.getImap().setAddress(server);
        account.getImap().setPort(port);
        account.getImap().setLogin(address);
        account.getStmp().setAddress(server);
        account.getStmp().setProtocol("smtp");
        return CommonUtil.getMapperInstance(false).writeValueAsString(account);
    }

    /**
     * Starts the app as the launcher would and waits until its Backup tab ends with these items
     * and counts.
     */
    private void startApp(String lastItems) throws Exception {
        setStatic(WelcomeActivity.class, "initFinished");
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> {
            StringBuilder items = new StringBuilder();
            for (GroupItem item : BackupListGroups.getInstance(activity).getSystemDataGroup()
                    .getItems()) {
                items.append(", ").append(item.getName()).append(' ').append(item.getBackupCount());
            }
            return WelcomeActivity.getInitFinished() && items.toString().endsWith(lastItems);
        });
    }

    /**
     * Clicks Backup in the Backup tab, runs the service that it starts and returns the file, which
     * the Restore tab counts as holding these items.
     */
    private String backup(int items) throws Exception {
        activity.findViewById(R.id.btnBackupAllSelect).performClick();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Robolectric.buildService(BackupService.class, started.get(started.size() - 1)).create()
                .startCommand(0, 1);
        waitFor(() -> ProgressCenter.getInstance().isFinished());
        List<FileItem> files = GBKStorageManager.getInstance(app).getFilesList();
        assertEquals(1, files.size());
        files.get(0).parse();
        assertEquals(items, files.get(0).getSystemCount());
        return files.get(0).getPath();
    }

    /**
     * Restores the whole file through RestoreService, started as the Restore tab starts it.
     */
    private void restore(String file) throws Exception {
        Intent intent = new Intent(app, RestoreService.class).putExtra("mode", 258)
                .putExtra("path", file);
        StopFlag.clear();
        ProgressCenter.getInstance().reset();
        ProgressCenter.getInstance().start();
        Robolectric.buildService(RestoreService.class, intent).create().startCommand(0, 1);
        waitFor(() -> ProgressCenter.getInstance().isFinished());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void setStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, f.getType() == boolean.class ? (Object) false : null);
    }
}
