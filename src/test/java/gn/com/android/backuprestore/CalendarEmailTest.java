/*
 * Calendar event and e-mail account round trips on a phone set up to show both modules, through
 * the package list in the Config annotation. setUp resets the app, registers providers, sets phone
 * properties, installs a calendar, connects the assist service that holds e-mail accounts, and
 * adds a calendar to hold events. Each test fills the phone, starts the welcome screen and waits
 * until the Backup tab shows the expected counts. It then backs up through the button and service,
 * removes data, and restores the single file from the Restore tab. Finally it compares what the
 * providers and the assist service hold with what was there before.
 */
package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.widget.ListView;
import android.widget.TextView;

import gn.com.android.backuprestore.device.AssistService;
import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.device.PhoneData;
import gn.com.android.backuprestore.group.GroupItem;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.util.ModuleName;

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
    private Application app;
    private ContentResolver resolver;
    private AssistService assist;
    private WelcomeActivity activity;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Device.registerProviders();
        Device.setPhoneProperties();
        Device.installCalendar();
        assist = Device.connectAssistService();
        PhoneData.addCalendar(resolver);
    }

    @Test
    public void backsUpAndRestoresEventsWithTheirRemindersAndEmailAccounts() throws Exception {
        // The trailing numbers come back as reminder pairs, "10/1 30/2" in the events string
        // below.
        PhoneData.addEvent(resolver, "Dentist", 1000, 10, 1, 30, 2);
        PhoneData.addEvent(resolver, "Lunch", 5000, 15, 1);
        assist.writeEmailAccount(PhoneData.account("ann@example.com", "imap.example.com", 993));
        assist.writeEmailAccount(PhoneData.account("bob@example.org", "mail.example.org", 143));
        startApp("Calendar 2, E-mail 2");

        backup();
        // A copy is taken, because the live list is cleared before the restore and must then be
        // rebuilt equal to it, in order.
        List<String> accounts = new ArrayList<String>(assist.accounts);
        resolver.delete(PhoneData.EVENTS, null, null);
        assist.accounts.clear();
        restore("2 system items");

        assertEquals("Dentist 1000 1 10/1 30/2, Lunch 5000 1 15/1", PhoneData.events(resolver));
        assertEquals(accounts, assist.accounts);
        // The account's server address and port survive the round trip in the stored JSON.
        assertTrue(accounts.get(1).contains("\"address\":\"mail.example.org\",\"port\":143"));
    }

    @Test
    public void restoreLeavesOutAnEventAlreadyThereAndGivesNoReminderToAnEventWithout()
            throws Exception {
        PhoneData.addEvent(resolver, "Dentist", 1000, 10, 1, 30, 2);
        PhoneData.addEvent(resolver, "Holiday", 9000);
        startApp("Calendar 2, E-mail 0");

        backup();
        // Only Holiday is removed, so the restore finds Dentist already there.
        resolver.delete(PhoneData.EVENTS, "title = ?", new String[] {"Holiday"});
        restore("1 system items");

        // Dentist appears once, so the restore did not add a duplicate. Holiday comes back with 0
        // and no reminders, as it had none.
        assertEquals("Dentist 1000 1 10/1 30/2, Holiday 9000 0", PhoneData.events(resolver));
    }

    @Test
    public void anEmailBackupWithoutTheAssistServiceLeavesNoEmptyBackup() throws Exception {
        assist.writeEmailAccount(PhoneData.account("ann@example.com", "imap.example.com", 993));
        // Only the e-mail module is backed up, straight through TaskManager.
        AppState.backUp(app, ModuleName.MODULE_EMAIL);

        assertTrue(ProgressCenter.getInstance().isFinished());
        // The run finishes, yet no backup folder is left even though an account exists.
        assertEquals(0, Device.backups().length);
    }

    /**
     * Starts the app as the launcher would and waits until its Backup tab ends with these items
     * and counts.
     */
    private void startApp(String lastItems) throws Exception {
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Counts load after the init flag is set, so both must hold. The assert repeats the check
        // so a timeout fails with the tab's text as its message.
        AppState.waitFor(() -> WelcomeActivity.getInitFinished() && backupTab().endsWith(lastItems));
        assertTrue(backupTab(), backupTab().endsWith(lastItems));
    }

    private String backupTab() {
        StringBuilder items = new StringBuilder();
        for (GroupItem item : BackupListGroups.getInstance(app).getSystemDataGroup().getItems()) {
            // Every item is prefixed with ", ", so callers match a tail such as "Calendar 2,
            // E-mail 2" with endsWith.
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
        // Tab 1 is the Restore tab; the idle lets its file list be built and laid out.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        ShadowLooper.idleMainLooper();
        ListView files = activity.findViewById(R.id.backup_file_list);
        // Each test makes exactly one backup, so the list must show one file.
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
