/*
 * Runs the app under Robolectric as a launcher that prints what it sees instead of asserting
 * anything: start prepares the device, optionally seeds data, opens WelcomeActivity and waits up
 * to 50 rounds of 100 ms for its init, and system properties choose whether a backup, a restore or
 * a scheduled alarm follows. The backup, restore and scheduled paths each poll ProgressCenter for
 * up to 200 rounds of 100 ms while idling the main looper, since the work runs off the main
 * thread. show lays the window out at 480 by 800, prints every visible text and saves the drawing
 * as a PNG under target/.
 */
package gn.com.android.backuprestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gn.com.android.backuprestore.autotask.AutoTaskService;
import gn.com.android.backuprestore.autotask.AutoTaskUtil;
import gn.com.android.backuprestore.device.AssistService;
import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.device.PhoneData;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start runner: does the phone's part under Robolectric (its storage and providers; with
 * -Dstart.phone=full also the calendar and e-mail properties, the calendar provider and the
 * assist service), starts WelcomeActivity as the launcher would, prints the texts on the screen
 * and saves a screen shot under target/. -Dstart.seed=true first puts 2 contacts (one with a
 * photo), 3 messages and 2 calls on the phone; -Dstart.backup=true then runs a backup from the
 * Backup tab (see backup()); -Dstart.restore=true then restores the newest backup into an emptied
 * phone (see restore()); -Dstart.auto=... sets a schedule on the Settings tab and fires its
 * alarm (see scheduled()).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * The assist service of a phone with e-mail (-Dstart.phone=full), else null.
     */
    private static AssistService assist;

    @Test
    public void start() throws Exception {
        Device.mountStorage();
        Device.registerProviders();
        if ("full".equals(System.getProperty("start.phone"))) {
            Device.setPhoneProperties();
            Device.installCalendar();
            assist = Device.connectAssistService();
            if (Boolean.getBoolean("start.seed")) {
                PhoneData.seedCalendarAndEmail(RuntimeEnvironment.getApplication().getContentResolver(), assist);
            }
        }
        seed();
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class)
                .setup();
        WelcomeActivity activity = controller.get();
        for (int i = 0; i < 50 && !WelcomeActivity.getInitFinished(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        show(activity, "target/launch.png");
        if (Boolean.getBoolean("start.backup")) {
            backup(activity);
        }
        if (Boolean.getBoolean("start.restore")) {
            restore(activity);
        }
    }

    /**
     * Empties the phone's providers, restores the newest backup from the Restore tab, shows the
     * list and the progress screen, then prints the toast and the rows the phone holds again.
     */
    private static void restore(WelcomeActivity activity) throws Exception {
        Device.registerProviders();
        if (assist != null) {
            activity.getContentResolver().delete(PhoneData.EVENTS, null, null);
            assist.accounts.clear();
        }
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        ShadowLooper.idleMainLooper();
        show(activity, "target/restore.png");
        if (!activity.findViewById(R.id.restore_button).isEnabled()) {
            return;
        }
        // the services that the backup started or bound are done with
        while (Shadows.shadowOf(activity.getApplication()).getNextStartedService() != null) {
        }
        activity.findViewById(R.id.restore_button).performClick();
        Components.startService(RestoreService.class);
        RestoreProgressActivity progress = Components.startActivity(RestoreProgressActivity.class).get();
        ShadowLooper.idleMainLooper();
        show(progress, "target/restore-progress.png");
        for (int i = 0; i < 200 && ProgressCenter.getInstance().isRunning(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (Uri uri : new Uri[] {ContactsContract.RawContacts.CONTENT_URI, PhoneData.SMS, CallLog.Calls.CONTENT_URI}) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            System.out.println(uri + ": " + cursor.getCount() + " rows");
            cursor.close();
        }
        if (assist != null) {
            System.out.println("events: " + PhoneData.events(activity.getContentResolver()));
            System.out.println("e-mail accounts: " + assist.accounts);
        }
    }

    /**
     * -Dstart.auto=remind, or the items of an automatic backup (e.g. messages, or contacts,messages):
     * chooses that mode and those items on the Settings tab, moves the clock that the app's classes
     * read here to the check that AutoTaskUtil scheduled, fires the alarm, starts the services that
     * the app asks for, prints the notice and shows the Restore tab.
     */
    @Test
    @Config(instrumentedPackages = "gn.com.android.backuprestore")
    public void scheduled() throws Exception {
        String auto = System.getProperty("start.auto");
        if (auto == null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli() - SystemClock.uptimeMillis()));
        Device.mountStorage();
        Device.registerProviders();
        seed();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(2));
        ShadowLooper.idleMainLooper();
        if (auto.equals("remind")) {
            activity.findViewById(R.id.remindModePreference).performClick();
        } else {
            activity.findViewById(R.id.autoModePreference).performClick();
            activity.findViewById(R.id.autoOptionPreference).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ShadowLooper.idleMainLooper();
            List<String> chosen = Arrays.asList(auto.toLowerCase().split(","));
            String[] entries = app.getResources().getStringArray(R.array.auto_backup_item_entries);
            for (int i = 0; i < entries.length; i++) {
                if (dialog.getListView().isItemChecked(i) != chosen.contains(entries[i].toLowerCase())) {
                    dialog.getListView().performItemClick(null, i, i);
                }
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        show(activity, "target/settings.png");

        long check = AutoTaskUtil.getNextCheckTime(app);
        ShadowSystemClock.advanceBy(Duration.ofMillis(check - SystemClock.uptimeMillis()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        System.out.println("alarm set for " + AutoTaskUtil.printTime(alarm.getTriggerAtMs()) + " every "
                + alarm.getIntervalMs() + " ms; fired at the check, " + AutoTaskUtil.printTime(check));
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm);
        Components.startService(AutoTaskService.class);
        if (shadowOf(app).peekNextStartedService() != null) {
            Components.startService(BackupService.class);
            for (int i = 0; i < 200 && ProgressCenter.getInstance().isRunning(); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
        }
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.notification_id);
        System.out.println("notice: " + (notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notice.extras.getCharSequence(Notification.EXTRA_TEXT)));
        bar.selectTab(bar.getTabAt(1));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        show(activity, "target/restore.png");
    }

    private static void seed() throws Exception {
        if (Boolean.getBoolean("start.seed")) {
            PhoneData.seed(RuntimeEnvironment.getApplication().getContentResolver(), CommonUtil.readAll(
                    RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.backup_icon)));
        }
    }

    /**
     * Presses the backup button, lets the backup run (or stops it, with -Dstart.stop=true) and
     * shows the progress screen, then the report screen or what is left in the backup folder.
     */
    private static void backup(WelcomeActivity activity) throws Exception {
        File folder = new File(Device.SDCARD, "backup/BackupRestore");
        List<String> before = Arrays.asList(Device.backups());
        activity.findViewById(R.id.btnBackupAllSelect).performClick();
        if (!ProgressCenter.getInstance().isRunning()) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Components.startService(BackupService.class);
        BackupProgressActivity progress = Components.startActivity(BackupProgressActivity.class).get();
        if (Boolean.getBoolean("start.stop")) {
            progress.findViewById(R.id.stop_backup).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
        show(progress, "target/progress.png");
        for (int i = 0; i < 200 && ProgressCenter.getInstance().isRunning(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        if (ProgressCenter.getInstance().isStopped()) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            List<String> left = new ArrayList<String>(Arrays.asList(Device.backups()));
            left.removeAll(before);
            System.out.println("left in " + folder + " by this backup: " + left);
            return;
        }
        Components.returnResult(activity, progress);
        show(Components.startActivity(BackupReportActivity.class).get(), "target/report.png");
        System.out.println("last_backup_path_full: " + PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("last_backup_path_full", ""));
    }

    /**
     * Prints every text on the activity's screen and saves it as a PNG.
     */
    public static void show(android.app.Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(png));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen shot: " + png);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
