/*
 * Checks the Settings tab and the schedule it sets, from the saved preferences to what a due alarm
 * does. setUp fixes the clock at day 2, 9:30 of the month that time() builds, so every expected
 * ring and check is a whole number of days from there. A mode or time chosen on the tab makes
 * AutoTaskUtil set one alarm that repeats daily and keep a separate next check time that moves by
 * the chosen interval. fireAlarmAt moves the clock to a ring, fires the alarm and starts
 * AutoTaskService by hand; each test then reads the notification, the next check time and, in
 * automatic mode, the started BackupService and the file it wrote.
 */
package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import gn.com.android.backuprestore.autotask.AutoTaskService;
import gn.com.android.backuprestore.autotask.AutoTaskUtil;
import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.device.PhoneData;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.ParserManager;
import gn.com.android.backuprestore.serialize.SerializerType;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

/**
 * The Settings tab and the schedule. The app's classes are instrumented so that the clock they
 * read (System.currentTimeMillis) is Robolectric's, which the tests move to the alarm's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "gn.com.android.backuprestore")
public class ScheduledBackupTest {
    /**
     * One day in milliseconds, 86,400,000; the alarm repeats at this interval while check times
     * move in whole days.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The clock is set before anything is scheduled; with the 7-day interval the remind test
        // then expects its first check at day 9, 9:30.
        setClock(time(2, 9, 30));
        Device.registerProviders();
    }

    @Test
    public void settingsTabSavesEachChoiceAndSchedulesTheAlarm() {
        WelcomeActivity activity = openSettingsTab();
        // Manual mode is checked on a fresh start, and the time row stays disabled until another
        // mode is chosen.
        assertTrue(modeRadio(activity, R.id.manualModePreference).isChecked());
        assertFalse(activity.findViewById(R.id.autoTimePreference).isEnabled());

        activity.findViewById(R.id.autoModePreference).performClick();
        // Choosing auto mode saves "auto_mode" under activekey_string at once, moves the radio
        // check and enables the items row.
        assertEquals("auto_mode", prefs.getString("activekey_string", null));
        assertTrue(modeRadio(activity, R.id.autoModePreference).isChecked());
        assertFalse(modeRadio(activity, R.id.manualModePreference).isChecked());
        assertTrue(activity.findViewById(R.id.autoOptionPreference).isEnabled());

        // Items: only messages.
        activity.findViewById(R.id.autoOptionPreference).performClick();
        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = items.getListView();
        // Idling lets the dialog's list fill in before its rows are clicked.
        ShadowLooper.idleMainLooper();
        // The rows start checked, so clicking 0, 2 and 3 unchecks them and leaves only row 1,
        // messages, whose saved value is "2".
        for (int i : new int[]{0, 2, 3}) {
            list.performItemClick(null, i, i);
        }
        items.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new HashSet<String>(Arrays.asList("2")), prefs.getStringSet("auto_backup_option", null));

        // Interval: 14 days.
        activity.findViewById(R.id.autoDayPreference).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the interval list is 14 days, saved in milliseconds: 14 × 86,400,000 =
        // 1,209,600,000.
        days.getListView().performItemClick(null, 1, 1);
        assertEquals(14 * DAY, prefs.getLong("regular_day", 0));

        // Time: 22:15.
        activity.findViewById(R.id.autoTimePreference).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(22, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With the clock at 9:30 on day 2, 22:15 is still ahead, so the first ring is the same
        // day; in rebootAndClockChangeSetTheScheduleAgain a 9:30 ring at 9:30 moves to day 3
        // instead.
        assertEquals(time(2, 22, 15), firstRing());
        assertEquals(DAY, alarm().getIntervalMs());
        assertEquals(AutoTaskService.class.getName(),
                shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
        // The next check is the first ring plus the 14 days just chosen: day 2 + 14 = day 16, at
        // 22:15.
        assertEquals(time(16, 22, 15), AutoTaskUtil.getNextCheckTime(app));
        // The summary shows the chosen 22:15 in 12-hour form.
        assertEquals("10:15 PM", summary(activity, R.id.autoTimePreference));
    }

    @Test
    public void dueAlarmInAutoModeBacksUpTheChosenItemsToAFileMarkedAutomatic() throws Exception {
        PhoneData.seed(app.getContentResolver(), null);
        WelcomeActivity activity = openSettingsTab();
        activity.findViewById(R.id.autoModePreference).performClick();
        // commit writes synchronously, so the service the alarm starts sees messages as the only
        // item.
        prefs.edit().putStringSet("auto_backup_option", new HashSet<String>(Arrays.asList("2"))).commit();

        fireAlarmAt(AutoTaskUtil.getNextCheckTime(app));
        // AutoTaskService asked for BackupService; starting it here runs the backup, and a missing
        // "mode" extra would read as 0 and fail the check.
        ServiceController<BackupService> backup = Components.startService(BackupService.class);
        assertEquals(BackupOperationType.AUTO_BACKUP, backup.getIntent().getIntExtra("mode", 0));
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());
        assertEquals(app.getString(R.string.auto_backup_is_complete), notice().extras.getString(Notification.EXTRA_TITLE));

        // The finished backup's path is kept under final_auto_backup_filename_path; a missing key
        // gives "", which is not a file, and the assertion message shows the path it checked.
        File gbk = new File(prefs.getString("final_auto_backup_filename_path", ""));
        assertTrue(gbk.getPath(), gbk.isFile());
        ParserManager parser = new ParserManager(gbk.getPath(), SerializerType.JACKSON, null);
        parser.parseHeader();
        // The header counts the 3 messages the seed put on the phone and lists only the one chosen
        // module.
        assertEquals(3, parser.getHeader().getCount(ModuleName.MODULE_SMS));
        assertEquals("[2]", parser.getHeader().getModules().toString());

        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        ShadowLooper.idleMainLooper();
        ListView files = activity.findViewById(R.id.backup_file_list);
        // The Restore tab's file list fills in asynchronously, so the test waits for its first row
        // before reading the summary.
        AppState.waitFor(() -> files.getChildCount() > 0);
        TextView summary = files.getChildAt(0).findViewById(R.id.tvsummary);
        assertTrue(summary.getText().toString(), summary.getText().toString().endsWith("\nAutomatic backup"));
    }

    @Test
    public void dueAlarmInRemindModePostsTheReminder() {
        openSettingsTab().findViewById(R.id.remindModePreference).performClick();
        long check = AutoTaskUtil.getNextCheckTime(app);
        // Remind mode puts the check 7 days after the clock: day 2 + 7 = day 9, at 9:30.
        assertEquals(time(9, 9, 30), check);

        fireAlarmAt(check);
        assertEquals(app.getString(R.string.notify_backup_title), notice().extras.getString(Notification.EXTRA_TITLE));
        // A due reminder moves the check on by the same 7 days, to day 16.
        assertEquals(check + 7 * DAY, AutoTaskUtil.getNextCheckTime(app));
        // Remind mode only posts the notice: no service is started, which the clearing in
        // fireAlarmAt lets this assertion see.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmThatIsNotDueDoesNothingAndAMissedCheckMovesToTheNextDay() {
        openSettingsTab().findViewById(R.id.remindModePreference).performClick();
        long check = AutoTaskUtil.getNextCheckTime(app);

        // The first ring is day 3, six days before the check at day 9, so the alarm does nothing
        // and the check stays.
        fireAlarmAt(firstRing());
        assertNull(notice());
        assertEquals(check, AutoTaskUtil.getNextCheckTime(app));

        // A ring at day 10, a day after the check, posts nothing either; the check moves to day
        // 11, the day after that ring, rather than staying at the missed day 9.
        fireAlarmAt(check + DAY);
        assertNull(notice());
        assertEquals(check + 2 * DAY, AutoTaskUtil.getNextCheckTime(app));
    }

    @Test
    public void dueAlarmFailsWithNoItemsNoDataOrNoSpaceAndDoesNothingInManualMode() {
        openSettingsTab().findViewById(R.id.autoModePreference).performClick();
        // An empty item set is saved, so the due alarm must fail for lack of items.
        prefs.edit().putStringSet("auto_backup_option", new HashSet<String>()).commit();
        long check = AutoTaskUtil.getNextCheckTime(app);
        fireAlarmAt(check);
        assertFailure(R.string.auto_backup_fail_no_options);
        // That failure still moves the check on by the 7-day interval.
        assertEquals(check + 7 * DAY, AutoTaskUtil.getNextCheckTime(app));

        check += 7 * DAY;
        prefs.edit().putStringSet("auto_backup_option", new HashSet<String>(Arrays.asList("2"))).commit();
        fireAlarmAt(check);
        // Messages are chosen now, but setUp registered empty providers and nothing was seeded, so
        // there is no data to back up.
        assertFailure(R.string.select_item_no_data);

        check += 7 * DAY;
        // ShadowStatFs takes the block count, free blocks and available blocks: 100 of 32768
        // blocks are free on Device.SDCARD.
        ShadowStatFs.registerStats(Device.SDCARD, 32768, 100, 100);
        fireAlarmAt(check);
        assertFailure(R.string.sd_not_enough_message);
        // Unlike the two earlier failures, lack of space leaves the check where it was.
        assertEquals(check, AutoTaskUtil.getNextCheckTime(app));

        Device.mountStorage();
        // Manual mode is set through the preference directly; a due alarm then posts nothing and
        // leaves the check alone.
        prefs.edit().putString("activekey_string", "manual_mode").commit();
        fireAlarmAt(check);
        assertNull(notice());
        assertEquals(check, AutoTaskUtil.getNextCheckTime(app));
    }

    @Test
    public void rebootAndClockChangeSetTheScheduleAgain() {
        openSettingsTab().findViewById(R.id.autoModePreference).performClick();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED}) {
            // The alarm is removed and asserted gone first, so a ring found afterwards can only
            // come from the broadcast.
            AutoTaskUtil.removeAutoTask(app);
            assertNull(alarm());
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            // The clock reads 9:30 on day 2 and the ring time is 9:30, so the first ring falls on
            // day 3, not at the current moment.
            assertEquals(time(3, 9, 30), firstRing());
        }
    }

    private WelcomeActivity openSettingsTab() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        // Tab index 2 is Settings; idling lets its fragment build its rows before they are looked
        // up.
        bar.selectTab(bar.getTabAt(2));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Moves the clock to time, which must be a ring of the alarm that AutoTaskUtil set, and does
     * the phone's part: the alarm sends its intent and the service that it names is started.
     */
    private void fireAlarmAt(long time) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        // A ring is the first ring plus whole intervals: from a first ring at day 3, 9:30 to a
        // check at day 9, 9:30 is 6 × DAY, remainder 0; any other time fails here.
        assertEquals(0, (time - alarm.getTriggerAtMs()) % alarm.getIntervalMs());
        setClock(time);
        // Clearing makes the next started service one that this firing caused, which lets the
        // remind test assert that there is none.
        shadowOf(app).clearStartedServices();
        // Robolectric sends the alarm's pending intent but only records the service start, so
        // AutoTaskService is started here.
        shadowOf(alarmManager()).fireAlarm(alarm);
        Components.startService(AutoTaskService.class);
    }

    private void assertFailure(int message) {
        Notification notice = notice();
        assertEquals(app.getString(R.string.auto_backup_fail), notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(message), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Cancelling removes the notice so the next assertFailure or assertNull reads only what
        // the next alarm posts.
        notificationManager().cancelAll();
    }

    private Notification notice() {
        // Null when no notice with this id is posted, which the tests use to assert that nothing
        // happened.
        return shadowOf(notificationManager()).getNotification(R.id.notification_id);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Null when no alarm is set, as right after AutoTaskUtil.removeAutoTask.
        return shadowOf(alarmManager()).peekNextScheduledAlarm();
    }

    private long firstRing() {
        return alarm().getTriggerAtMs();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static RadioButton modeRadio(WelcomeActivity activity, int row) {
        // Every mode row holds its own radio button under the shared id radiobutton, so the lookup
        // starts from the row.
        return activity.findViewById(row).findViewById(R.id.radiobutton);
    }

    private static String summary(WelcomeActivity activity, int row) {
        TextView view = activity.findViewById(row).findViewById(R.id.textview_auto_option_summary);
        return view.getText().toString();
    }

    /**
     * June 2025 on the given day, at the given hour and minute.
     */
    private static long time(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the result is exact to the minute
        // in the default time zone.
        calendar.clear();
        calendar.set(2025, Calendar.JUNE, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    private static void setClock(long time) {
        // Advances Robolectric's clock by the gap between time and the current uptime, so
        // uptimeMillis reads time afterwards.
        ShadowSystemClock.advanceBy(Duration.ofMillis(time - SystemClock.uptimeMillis()));
    }
}
