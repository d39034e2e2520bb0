/*
 * Drives restores of contacts, messages and call log end to end under Robolectric and checks that
 * every row a user sees comes back unchanged. Each data test takes a sorted snapshot with rows(),
 * writes a backup with backUp(), usually empties the providers with Device.registerProviders(),
 * then restores with startRestore() and waitForTheEnd() and compares the two snapshots.
 * ProgressCenter is one shared instance that the restore's worker thread updates, so the tests
 * poll its finished or stopped state with AppState.waitFor rather than wait for a callback. The
 * other tests cover the stop dialog, a backup file cut short, and the notice posted when the
 * restore ends while its screen is in the background.
 */
package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;

import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.device.PhoneData;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // App state is reset before the providers are registered, so each test starts from the
        // same state whatever the previous test left behind.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // Registering leaves the providers empty; the first test relies on this when it calls it
        // again after a backup and asserts that rows() is empty.
        Device.registerProviders();
    }

    @Test
    public void restoresABackupIntoEmptiedStandIns() throws Exception {
        // The five bytes become a contact photo blob in data15, which rows() prints as [1, 2, 3,
        // 4, 5], so the restore must carry the blob over byte for byte.
        PhoneData.seed(app.getContentResolver(), new byte[] {1, 2, 3, 4, 5});
        // The snapshot is taken before the backup, so any change the backup itself made to the
        // rows would also show as a difference.
        List<String> before = rows();
        backUp();
        Device.registerProviders();
        // Proving the providers empty here means the final equality can hold only if the restore
        // wrote every row back.
        assertEquals(Collections.emptyList(), rows());

        ActivityController<RestoreProgressActivity> progress = startRestore();
        waitForTheEnd(progress);

        // Both lists are sorted strings of column values without row ids, so restored rows may get
        // new ids and any insert order and still match.
        assertEquals(before, rows());
    }

    @Test
    public void restoresAContactsNicknames() throws Exception {
        PhoneData.seed(app.getContentResolver(), null);
        // Alice (raw contact 1) also has a nickname.
        ContentValues nickname = new ContentValues();
        // Nickname.NAME maps to the data1 column, so the nickname shows in rows() as a Data row
        // with its mimetype and "Ally"; that row must come back for the snapshots to match.
        nickname.put(ContactsContract.Data.RAW_CONTACT_ID, 1);
        nickname.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
        nickname.put(Nickname.NAME, "Ally");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, nickname);
        List<String> before = rows();
        backUp();
        Device.registerProviders();

        waitForTheEnd(startRestore());

        assertEquals(before, rows());
    }

    @Test
    public void aSecondRestoreAddsNoDuplicates() throws Exception {
        PhoneData.seed(app.getContentResolver(), new byte[] {1, 2, 3, 4, 5});
        List<String> before = rows();
        // No Device.registerProviders call follows, so the restore runs onto a phone that still
        // holds every backed-up row; an equal snapshot afterwards means nothing was inserted
        // twice.
        backUp();

        waitForTheEnd(startRestore());

        assertEquals(before, rows());
    }

    @Test
    public void stopsOnlyWhenConfirmed() throws Exception {
        PhoneData.seed(app.getContentResolver(), null);
        backUp();
        RestoreProgressActivity screen = startRestore().get();

        // Back asks before stopping, and the negative button must leave StopFlag unset so the
        // restore keeps going.
        screen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop the restore?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(StopFlag.isStop());

        // The stop button asks the same way; only its positive button goes on to stop the restore.
        screen.findViewById(R.id.stop_restore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stop is reached on the restore's own thread, so the test polls ProgressCenter
        // instead of asserting at once.
        AppState.waitFor(() -> ProgressCenter.getInstance().isStopped());
        // Idling 600 ms of main looper time runs the finish and the toast that are posted after
        // the stop.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(ProgressCenter.getInstance().isStopped());
        assertTrue(screen.isFinishing());
        assertEquals("Restore stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCompleteNoticeOpensTheRestoreTab() throws Exception {
        // A backup file is written directly, with no seeding or backup run; as the only file it is
        // the one the restore button picks.
        RestoreListActivityTest.writeBackup("2020-01-01_a", 1000L);
        ActivityController<RestoreProgressActivity> progress = startRestore();
        // The progress screen is paused and stopped before the restore ends; the completion notice
        // is then read from NotificationManager.
        progress.pause().stop();
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(manager).getNotification(R.id.notification_id);
        // getSavedIntent gives the intent inside the notice's PendingIntent, which is opened as
        // the launcher would; navigation index 1 is the Restore tab.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, open).setup().get();
        assertEquals(1, welcome.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void aBackupWhoseHeaderCannotBeReadEndsStoppedNotComplete() throws Exception {
        File file = RestoreListActivityTest.writeBackup("2020-01-01_a", 1000L);
        try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
            // Cutting the file to 30 bytes leaves a header that cannot be read in full.
            cut.setLength(30);
        }
        // The service is started directly, not through the restore button, so ProgressCenter is
        // reset and started by hand as if a restore had begun.
        ProgressCenter.getInstance().reset();
        ProgressCenter.getInstance().start();
        // The mode and path extras ask for a manual restore of exactly this cut file.
        Intent start = new Intent(app, RestoreService.class).putExtra("mode", BackupOperationType.MANUAL_RESTORE).putExtra("path", file.getPath());
        ServiceController<RestoreService> service = Robolectric.buildService(RestoreService.class, start).create();
        // Routes the progress screen's bindService call for RestoreService to this created
        // service's binder, so the screen and startCommand work on the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RestoreService.class),
                new ComponentName(app, RestoreService.class), service.get().onBind(start));
        RestoreProgressActivity screen = Robolectric.buildActivity(RestoreProgressActivity.class).setup().get();
        // startCommand(0, 1) passes no flags and start id 1, which begins the restore of the cut
        // file.
        service.startCommand(0, 1);

        AppState.waitFor(() -> ProgressCenter.getInstance().isStopped());
        // A pause in real time lets work still running off the main thread after the stop post its
        // messages before the looper is idled.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(screen.isFinishing());
        assertEquals("Restore stopped", ShadowToast.getTextOfLatestToast());
    }

    /** The app's backup of contacts, messages and call log. */
    private void backUp() throws Exception {
        // The module flags are combined with bitwise OR into one mask of contacts, messages and
        // call log.
        AppState.backUp(app, ModuleName.MODULE_CONTACT | ModuleName.MODULE_SMS | ModuleName.MODULE_CALLLOG);
    }

    /** Opens the Restore tab and restores the first file, as the user does. */
    private ActivityController<RestoreProgressActivity> startRestore() throws Exception {
        // The "tab" extra opens WelcomeActivity on its Restore tab; idling the looper lets the
        // file list load before the button is pressed.
        Intent intent = new Intent(app, WelcomeActivity.class).putExtra("tab", "restore_tag");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Robolectric only records the service and activity that the click starts, so the next two
        // calls start them and hand back the progress screen's controller.
        welcome.findViewById(R.id.restore_button).performClick();
        Components.startService(RestoreService.class);
        return Components.startActivity(RestoreProgressActivity.class);
    }

    private void waitForTheEnd(ActivityController<RestoreProgressActivity> progress) throws Exception {
        // The wait is on ProgressCenter, not on the screen, because the restore runs off the main
        // thread.
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());
        // The extra 600 ms of looper time lets the screen finish and show its complete toast
        // before the checks.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(progress.get().isFinishing());
        assertEquals(app.getString(R.string.restore_is_complete), ShadowToast.getTextOfLatestToast());
    }

    /** Every row the stand-ins hold, in the columns a user sees. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        collect(rows, ContactsContract.RawContacts.CONTENT_URI, "display_name");
        // In ContactsContract data1 holds the name, number or nickname, data2 the type and data15
        // the photo blob, so one Data query covers every kind of contact row.
        collect(rows, ContactsContract.Data.CONTENT_URI, "mimetype", "data1", "data2", "data15");
        collect(rows, PhoneData.SMS, "address", "body", "type", "date", "read");
        collect(rows, CallLog.Calls.CONTENT_URI, "number", "type", "duration", "date");
        // Sorting makes the list independent of insert order, which a restore need not keep.
        Collections.sort(rows);
        return rows;
    }

    private void collect(List<String> rows, Uri uri, String... columns) {
        // Each row starts with its uri, so rows from different tables never compare equal.
        Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder(uri.toString());
            for (int i = 0; i < columns.length; i++) {
                // Blob columns are printed as their byte values with Arrays.toString, every other
                // column as text.
                row.append(" | ").append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
                        ? Arrays.toString(cursor.getBlob(i)) : cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
    }
}
