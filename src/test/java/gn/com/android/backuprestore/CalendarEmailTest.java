package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import gn.com.android.backuprestore.device.AssistService;
import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.group.GroupItem;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.entity.email.Account;
import gn.com.android.backuprestore.serialize.util.CommonUtil;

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
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Device.mountStorage();
        Device.clearStorage();
        Device.registerProviders();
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

        backup();
        List<String> accounts = new ArrayList<String>(assist.accounts);
        resolver.delete(EVENTS, null, null);
        assist.accounts.clear();
        restore("2 system items");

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

        backup();
        resolver.delete(EVENTS, "title = ?", new String[] {"Holiday"});
        restore("1 system items");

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
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppState.waitFor(() -> WelcomeActivity.getInitFinished() && backupTab().endsWith(lastItems));
        assertTrue(backupTab(), backupTab().endsWith(lastItems));
    }

    private String backupTab() {
        StringBuilder items = new StringBuilder();
        for (GroupItem item : BackupListGroups.getInstance(app).getSystemDataGroup().getItems()) {
            items.append(", ").append(item.getName()).append(' ').append(item.getBackupCount());
        }
        return items.toString();
    }

    /**
     * Clicks Backup in the Backup tab and runs the backup service that it starts.
     */
    private void backup() throws Exception {
        activity.findViewById(R.id.btnBackupAllSelect).performClick();
        Components.startService(BackupService.class);
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());
        assertTrue(ProgressCenter.getInstance().isFinished());
    }

    /**
     * Picks the one file in the Restore tab, whose row gives this count, clicks Restore and runs
     * the restore service that it starts.
     */
    private void restore(String count) throws Exception {
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        ShadowLooper.idleMainLooper();
        ListView files = activity.findViewById(R.id.backup_file_list);
        assertEquals(1, files.getChildCount());
        TextView summary = files.getChildAt(0).findViewById(R.id.tvsummary);
        assertTrue(summary.getText().toString(), summary.getText().toString().endsWith(count));
        files.performItemClick(files.getChildAt(0), 0, 0);
        activity.findViewById(R.id.restore_button).performClick();
        Components.startService(RestoreService.class);
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());
        assertTrue(ProgressCenter.getInstance().isFinished());
    }
}
