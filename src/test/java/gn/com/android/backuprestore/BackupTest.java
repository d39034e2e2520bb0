/*
 * End-to-end backup tests that drive the real screens. A test seeds contacts, messages and call
 * log rows, clicks Backup on the welcome screen, and then starts the backup service and progress
 * screen itself. Robolectric records startService and startActivity calls but does not run them.
 * Each test then checks the outcome the user would see: progress text, toasts, notifications, the
 * report screen and the preference that holds the newest backup path. Where it matters, the
 * written .gbk file is parsed back through ParserManager and its contents compared entity by
 * entity.
 */
package gn.com.android.backuprestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.device.PhoneData;
import gn.com.android.backuprestore.group.GroupItem;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.ParserManager;
import gn.com.android.backuprestore.serialize.SerializerType;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.calllog.CallLog;
import gn.com.android.backuprestore.serialize.entity.contact.Contact;
import gn.com.android.backuprestore.serialize.entity.sms.Sms;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Photo bytes seeded on a contact, compared byte for byte after the round trip.
     */
    private static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private Application app;
    private WelcomeActivity welcome;
    private ActivityController<BackupProgressActivity> progress;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // Registers the content providers that PhoneData and the backup read through, after the
        // reset above.
        Device.registerProviders();
    }

    private void startWelcome() throws Exception {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen loads its lists off the UI thread, so clicking before the init flag
        // is set would act on empty groups.
        AppState.waitFor(WelcomeActivity::getInitFinished);
    }

    private BackupProgressActivity startBackup() throws Exception {
        PhoneData.seed(app.getContentResolver(), PHOTO);
        return pressBackup();
    }

    private BackupProgressActivity pressBackup() throws Exception {
        startWelcome();
        welcome.findViewById(R.id.btnBackupAllSelect).performClick();
        // The click only records the service start and the progress screen; both are created here,
        // service first, so the screen has a running backup to show.
        Components.startService(BackupService.class);
        progress = Components.startActivity(BackupProgressActivity.class);
        return progress.get();
    }

    @Test
    public void backsUpTheChosenItemsToAFileAndShowsTheReport() throws Exception {
        BackupProgressActivity screen = startBackup();
        List<GroupItem> items = BackupListGroups.getInstance(app).getSystemDataGroup().getItems();
        // Items 0, 1 and 2 are contacts, messages and call log, matching the header counts
        // asserted on the file below: 2, 3 and 2.
        assertEquals(2, items.get(0).getBackupCount());
        assertEquals(3, items.get(1).getBackupCount());
        assertEquals(2, items.get(2).getBackupCount());
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());
        // After the finish the screen still shows the last module handled, the third of three
        // system-data items.
        assertEquals("Backing up call log…", text(screen, R.id.current_model));
        assertEquals("100", text(screen, R.id.percent));
        assertEquals("System data (3/3)", text(screen, R.id.current_position));
        assertTrue(ProgressCenter.getInstance().getCurrentItem().isOver());
        // The screen closes itself on a delayed post; 600 ms of looper time is enough, as the next
        // assert shows.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(screen.isFinishing());

        Components.returnResult(welcome, screen);
        BackupReportActivity report = Components.startActivity(BackupReportActivity.class).get();
        String path = lastBackup();
        // The backreference requires the file to carry its folder's name:
        // .../BackupRestore/X/X.gbk.
        assertTrue(path, path.matches(Device.SDCARD + "/backup/BackupRestore/([-_0-9]+)/\\1\\.gbk"));
        assertTrue(path, new File(path).isFile());
        String summary = text(report, R.id.backup_summary);
        // Three modules were backed up, so the report counts 3 system items.
        assertTrue(summary, summary.contains("3 system items"));

        ParserManager parser = new ParserManager(path, SerializerType.JACKSON, null);
        parser.parseHeader();
        assertEquals(2, parser.getHeader().getCount(ModuleName.MODULE_CONTACT));
        assertEquals(3, parser.getHeader().getCount(ModuleName.MODULE_SMS));
        assertEquals(2, parser.getHeader().getCount(ModuleName.MODULE_CALLLOG));
        List<Entity> contacts = parser.readModuleData(ModuleName.MODULE_CONTACT).getList();
        Contact alice = (Contact) contacts.get(0);
        assertEquals("Alice Green", alice.getStructuredName().getDisplayName());
        assertEquals("Green", alice.getStructuredName().getFamilyName());
        assertEquals("5550101", alice.getPhone().get(0).getNumber());
        assertArrayEquals(PHOTO, alice.getIcon());
        assertEquals("Bob Stone", ((Contact) contacts.get(1)).getDisplayName());
        // Only Alice was seeded with a photo; Bob comes back with no icon at all rather than an
        // empty array.
        assertNull(((Contact) contacts.get(1)).getIcon());
        Sms sms = (Sms) parser.readModuleData(ModuleName.MODULE_SMS).getList().get(2);
        assertEquals("Call me back", sms.getBody());
        // Entries keep their seeded order in the file, so index 2 is the third message.
        assertEquals(1700000120000L, sms.getDate());
        CallLog call = (CallLog) parser.readModuleData(ModuleName.MODULE_CALLLOG).getList().get(0);
        assertEquals("5550101", call.getNumber());
        assertEquals(65, call.getDuration());
    }

    @Test
    public void keepsAContactWholeWhenAnImHasNoHandleAndClosesItsPhoto() throws Exception {
        PhoneData.seed(app.getContentResolver(), PHOTO);
        // Alice (raw contact 1) also has an IM row with a protocol but no handle.
        ContentValues im = new ContentValues();
        // Raw contact 1 is Alice, the first contact the seed writes.
        im.put(ContactsContract.Data.RAW_CONTACT_ID, 1);
        im.put(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        im.put(Im.PROTOCOL, Im.PROTOCOL_JABBER);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, im);
        pressBackup();
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());

        ParserManager parser = new ParserManager(lastBackup(), SerializerType.JACKSON, null);
        parser.parseHeader();
        Contact alice = (Contact) parser.readModuleData(ModuleName.MODULE_CONTACT).getList().get(0);
        // The handle-less IM row is left out, while the rest of Alice, photo included, is still
        // written.
        assertTrue(alice.getImAddresses().isEmpty());
        assertArrayEquals(PHOTO, alice.getIcon());
        // A photo stream left open in the cache folder would show up here as an open file
        // descriptor.
        assertEquals(Collections.emptyList(), openFiles(app.getCacheDir()));
    }

    @Test
    public void stopsOnlyWhenConfirmedAndLeavesNoFileAndAStopNotice() throws Exception {
        BackupProgressActivity screen = startBackup();
        screen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop the backup?", shadowOf(ask).getMessage().toString());
        // The negative button must leave the backup running: no stop flag, progress still running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(StopFlag.isStop());
        assertTrue(ProgressCenter.getInstance().isRunning());

        screen.findViewById(R.id.stop_backup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pausing the screen sends it to the background, where the stop notice is posted as a
        // notification.
        progress.pause();
        // Waits for both the stopped state and the removal of the partial backup folder, since
        // these may happen in either order.
        AppState.waitFor(() -> ProgressCenter.getInstance().isStopped() && Device.backups().length == 0);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(ProgressCenter.getInstance().isStopped());
        assertEquals(0, Device.backups().length);
        assertTrue(screen.isFinishing());
        assertEquals("The backup was stopped", ShadowToast.getTextOfLatestToast());
        assertEquals("Backup stopped", title(R.id.notification_id));
    }

    @Test
    public void showsTheProgressNoticeWhileTheScreenIsLeftThenTheFinishNotice() throws Exception {
        startBackup();
        AppState.waitFor(() -> ProgressCenter.getInstance().getCurrentItem() != null);
        progress.pause();
        // While the screen is paused, the running backup shows its progress as a notification
        // under the same id.
        assertTrue(title(R.id.notification_id).startsWith("Backing up"));

        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());
        assertEquals("Backup complete", title(R.id.notification_id));
        // Tapping the finish notice opens the file just written; its intent carries that path as
        // filePath.
        assertEquals(lastBackup(), noticeIntent().getStringExtra("filePath"));

        // a second backup's notice opens the second file
        String first = lastBackup();
        // Cleared so the coming Components.startService starts the new backup's service and not a
        // stale intent.
        shadowOf(app).clearStartedServices(); // the first progress screen's bind
        welcome.findViewById(R.id.btnBackupAllSelect).performClick();
        Components.startService(BackupService.class);
        progress = Components.startActivity(BackupProgressActivity.class);
        AppState.waitFor(() -> ProgressCenter.getInstance().getCurrentItem() != null);
        progress.pause();
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());
        // Each backup gets a new file, and the notice must follow the newer one, not keep the
        // first path.
        assertFalse(first.equals(lastBackup()));
        assertEquals(lastBackup(), noticeIntent().getStringExtra("filePath"));
    }

    @Test
    public void startsNoBackupWithoutSpaceDataOrSelection() throws Exception {
        // The storage reports 256 free blocks out of 32768, which the app rejects with the
        // not-enough-space dialog.
        ShadowStatFs.registerStats(Device.SDCARD, 32768, 256, 256);
        startWelcome();
        View button = welcome.findViewById(R.id.btnBackupAllSelect);
        button.performClick();
        assertEquals("Not enough space", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // After this call the same click gets past the space check; no data was seeded, so the
        // no-data toast follows.
        Device.mountStorage();
        button.performClick();
        assertEquals("The selected items have no data", ShadowToast.getTextOfLatestToast());

        ExpandableListView list = welcome.findViewById(R.id.group_list);
        // Positions 1 to 3 sit below the row at position 0; clicking each clears one of the three
        // system items, leaving nothing selected.
        for (int i = 1; i <= 3; i++) {
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        }
        assertFalse(button.isEnabled());
        button.performClick();
        assertEquals("Select something to back up", ShadowToast.getTextOfLatestToast());
        // None of the three refusals may start a backup or open another screen.
        assertFalse(ProgressCenter.getInstance().isRunning());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the title of the notification posted under the given id; throws if none was
        // posted.
        return shadowOf(manager).getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The files in the folder that this process holds open. */
    private static List<String> openFiles(File folder) throws Exception {
        List<String> open = new ArrayList<>();
        // Each entry is a link to a file this process has open. Where the folder is absent,
        // listFiles returns null and the result stays empty.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File fd : fds == null ? new File[0] : fds) {
            try {
                Path target = Files.readSymbolicLink(fd.toPath());
                // Only files directly inside the folder count, not ones in its subfolders.
                if (folder.toPath().equals(target.getParent())) {
                    open.add(target.toString());
                }
            } catch (IOException e) {
                // closed while listed
            }
        }
        return open;
    }

    private String lastBackup() {
        // The app stores the path of its newest backup under this key; "" before any backup.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("last_backup_path_full", "");
    }

    private Intent noticeIntent() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is a PendingIntent; its shadow gives back the intent
        // it will launch.
        return shadowOf(shadowOf(manager).getNotification(R.id.notification_id).contentIntent).getSavedIntent();
    }
}
