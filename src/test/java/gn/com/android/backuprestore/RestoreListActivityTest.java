/*
 * Restore-tab tests over backup files written straight through the app's serializer, with no
 * backup run. writeBackup creates a folder per name holding name.gbk, with one call-log row dated
 * by mtime, and sets the file's modification time, which drives list order. Each test opens the
 * welcome screen on the Restore tab, then works its rows by click and long press. It checks
 * ordering, summaries, multi-select, delete, rename rules, refusal of a damaged file and a restore
 * from a renamed file.
 */
package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.SerializerManager;
import gn.com.android.backuprestore.serialize.SerializerType;
import gn.com.android.backuprestore.serialize.entity.EntityList;
import gn.com.android.backuprestore.serialize.entity.EntityListFactory;
import gn.com.android.backuprestore.serialize.entity.calllog.CallLog;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.storage.GBKStorageManager;
import gn.com.android.backuprestore.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RestoreListActivityTest {
    private Application app;
    private WelcomeActivity activity;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsBackupsNewestAndAutomaticFirstWithNameSizeAndCount() throws Exception {
        writeBackup("2020-01-01_old", 1000L);
        File auto = writeBackup("2021-01-01_auto", 2000L);
        File newest = writeBackup("2022-01-01_new", 3000L);
        // The automatic backup is marked by storing its modification time as a string under this
        // key.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("final_auto_backup_filename", String.valueOf(auto.lastModified())).commit();

        ListView list = openRestoreTab();

        assertEquals(3, list.getChildCount());
        // The automatic file comes first; the rest follow newest modification time first, 3000
        // before 1000.
        assertEquals("2021-01-01_auto", rowText(list, 0, R.id.tvfilename));
        assertEquals("2022-01-01_new", rowText(list, 1, R.id.tvfilename));
        assertEquals("2020-01-01_old", rowText(list, 2, R.id.tvfilename));
        assertTrue(rowText(list, 0, R.id.tvsummary).endsWith("1 system items\nAutomatic backup"));
        // A summary is the formatted size, two spaces, then the count; the automatic row adds a
        // second line.
        assertEquals(Utils.formatFileLength(newest.length()) + "  1 system items",
                rowText(list, 1, R.id.tvsummary));
        assertFalse(rowText(list, 2, R.id.tvsummary).contains("Automatic"));
    }

    @Test
    public void multiSelectSelectsAllOrNoneAndDeletesTheChosenFiles() throws Exception {
        File a = writeBackup("2020-01-01_a", 1000L);
        File b = writeBackup("2020-01-02_b", 2000L);
        File c = writeBackup("2020-01-03_c", 3000L);
        ListView list = openRestoreTab();

        // A long press starts multi-select with that row checked and shows the bottom bar.
        longPress(list, 0);
        View bottomBar = activity.findViewById(R.id.bottom_tools_panel);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        Button selection = (Button) activity.getWindow().getDecorView().findViewById(R.id.gn_selection_menu);
        assertEquals("1 selected", selection.getText().toString());

        selection.performClick();
        Menu dropDown = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The same menu item toggles: first it checks all three rows and turns into "Select none",
        // then it clears them and ends multi-select.
        dropDown.performIdentifierAction(R.id.gn_multi_selection, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("3 selected", selection.getText().toString());
        assertEquals(3, list.getCheckedItemCount());
        assertEquals("Select none", dropDown.findItem(R.id.gn_multi_selection).getTitle());
        dropDown.performIdentifierAction(R.id.gn_multi_selection, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getCheckedItemCount());
        assertEquals(View.GONE, bottomBar.getVisibility());

        // select the two newest and delete them
        longPress(list, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppState.waitFor(() -> list.getAdapter().getCount() == 1);

        // Deleting removes each file and its folder, not just the .gbk.
        assertFalse(c.exists() || c.getParentFile().exists());
        assertFalse(b.exists() || b.getParentFile().exists());
        assertTrue(a.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2020-01-01_a", rowText(list, 0, R.id.tvfilename));
        assertEquals(View.GONE, bottomBar.getVisibility());

        // the bottom bar's X ends the multi-select, the action bar's too
        longPress(list, 0);
        activity.findViewById(R.id.cancel_button).performClick();
        // A second of looper time lets the mode end before checking that the selection button is
        // hidden.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, list.getCheckedItemCount());
        assertFalse(selection.isShown());
    }

    @Test
    public void renamesOneFileInMultiSelectAndTheRenamedFileIsTakenForARestore() throws Exception {
        File a = writeBackup("2020-01-01_a", 1000L);
        writeBackup("2020-01-02_b", 2000L);
        ListView list = openRestoreTab();

        // Row 1 is a, the older file. One checked file is needed for the rename button.
        longPress(list, 1);
        AlertDialog dialog = openRenameDialog();
        EditText name = dialog.findViewById(R.id.edittext_newfilename);
        // The dialog opens with the current name, without the .gbk extension.
        assertEquals("2020-01-01_a", name.getText().toString());
        name.setText("holiday");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The new name gets .gbk added and stays in the same folder.
        File renamed = new File(a.getParentFile(), "holiday.gbk");
        assertTrue(renamed.exists());
        assertFalse(a.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_tools_panel).getVisibility());
        assertEquals("holiday", rowText(list, 1, R.id.tvfilename));

        list.performItemClick(list.getChildAt(1), 1, 1);
        activity.findViewById(R.id.restore_button).performClick();
        // The restore service receives the renamed path, not the stale one.
        assertEquals(renamed.getPath(), startedRestoreService().getStringExtra("path"));
        // The call log provider must exist before the restore writes into it.
        Device.registerProviders();
        Components.startService(RestoreService.class);
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());
        Cursor calls = app.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
                new String[] {"date"}, null, null, null);
        assertTrue(calls.moveToFirst());
        // writeBackup dates its one call with mtime, so 1000 proves a's contents were restored.
        assertEquals(1000L, calls.getLong(0));
        calls.close();
    }

    @Test
    public void renameRefusesBadCharactersTooLongNamesAndAnExistingName() throws Exception {
        File a = writeBackup("2020-01-01_a", 1000L);
        File b = writeBackup("2020-01-02_b", 2000L);
        ListView list = openRestoreTab();
        longPress(list, 1);
        AlertDialog dialog = openRenameDialog();
        EditText name = dialog.findViewById(R.id.edittext_newfilename);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        name.setText("bad:name");
        // A character the rename refuses disables OK at once and shows a toast, with no click
        // needed.
        assertFalse(ok.isEnabled());
        assertEquals(app.getString(R.string.invalid_char_prompt), ShadowToast.getTextOfLatestToast());

        // 58 characters is the longest accepted name. Appending three more leaves the text
        // unchanged and shows the maximum-length toast.
        String longest = "x".repeat(58);
        name.setText(longest);
        assertTrue(ok.isEnabled());
        name.append("yyy");
        assertEquals(longest, name.getText().toString());
        assertEquals(app.getString(R.string.filename_maximum_prompt), ShadowToast.getTextOfLatestToast());

        name.setText("");
        name.setText("2020-01-02_b");
        // Taking b's name is refused on OK; neither file is renamed or removed.
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.rename_filename_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists() && b.exists());
    }

    @Test
    public void aDamagedFileIsRefusedAndNothingStarts() throws Exception {
        File file = writeBackup("2020-01-01_a", 1000L);
        RandomAccessFile data = new RandomAccessFile(file, "rw");
        data.seek(file.length() - 1);
        int last = data.read();
        data.seek(file.length() - 1);
        // XOR with 0xff flips every bit of the last byte, so the file is still listed but fails
        // the check on restore.
        data.write(last ^ 0xff);
        data.close();
        ListView list = openRestoreTab();
        assertEquals(1, list.getChildCount());

        // With only one file listed, the restore button is pressed without clicking a row first.
        activity.findViewById(R.id.restore_button).performClick();

        assertEquals(app.getString(R.string.incorrect_file), ShadowToast.getTextOfLatestToast());
        // No restore service and no activity may start for a refused file.
        assertNull(startedRestoreService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Intent startedRestoreService() {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(RestoreService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private AlertDialog openRenameDialog() {
        activity.findViewById(R.id.rename_button).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ListView openRestoreTab() {
        // The "tab" extra opens the welcome screen directly on the Restore tab; the idle lets the
        // file list fill.
        Intent intent = new Intent(app, WelcomeActivity.class).putExtra("tab", "restore_tag");
        activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (ListView) activity.findViewById(R.id.backup_file_list);
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** A finger held on a row, as the user starts multi-select. */
    private static void longPress(ListView list, int row) {
        View child = list.getChildAt(row);
        float x = child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // AbsListView runs its tap check after the tap timeout and only then schedules the
        // long-press check. The clock is therefore advanced past each timeout in turn, and the
        // press is held until the second one fires.
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + 10, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Writes a backup of call log rows through the app's own serializer, as a backup does. */
    static File writeBackup(String name, long mtime) throws Exception {
        // The folder sits under the storage manager's current save path and takes the backup's
        // name.
        String dir = GBKStorageManager.getInstance(RuntimeEnvironment.getApplication())
                .getCurrentSavePath() + File.separator + name;
        EntityList calls = EntityListFactory.newEntityList(ModuleName.MODULE_CALLLOG);
        CallLog call = new CallLog();
        call.setNumber("5550100");
        // The call's date equals mtime, so a restore can be traced back to the file it came from.
        call.setDate(mtime);
        calls.addEntity(call);
        // The progress callback is a no-op; commit after serialize completes the file written
        // below.
        SerializerManager serializer = new SerializerManager(dir, SerializerType.JACKSON, (m, t, p, n) -> { });
        serializer.serialize(calls);
        serializer.commit();
        File file = new File(dir, name + ".gbk");
        // The list sorts by this time, so tests control order through mtime.
        file.setLastModified(mtime);
        return file;
    }
}
