/*
 * Checks WelcomeActivity's three tabs, the system items it lists, and how it handles results from
 * the progress screens. Results arrive through receiveResult: with showFinishDialog set, an
 * error_string gives a dialog titled by the error_title string resource and selects the tab named
 * in "tab", while a filePath opens BackupReportActivity with that path. A later intent with a
 * "tab" extra selects that tab. When another app started it, fromOTA is set and the result code
 * carried by the progress result is handed back once the report's OK leads back to
 * WelcomeActivity.
 */
package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ExpandableListView;

import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.group.GroupItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void startsWithThreeTabsAndListsTheSystemItems() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Init runs in the background; waitFor polls until getInitFinished turns true.
        AppState.waitFor(WelcomeActivity::getInitFinished);
        assertTrue(WelcomeActivity.getInitFinished());

        ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals("Backup", actionBar.getTabAt(0).getText());
        assertEquals("Restore", actionBar.getTabAt(1).getText());
        assertEquals("Settings", actionBar.getTabAt(2).getText());

        // The system data group holds exactly contacts, messages and call log in this order, and
        // the list shows them as the three children of group 0.
        List<GroupItem> items = BackupListGroups.getInstance(activity).getSystemDataGroup().getItems();
        assertEquals(3, items.size());
        ExpandableListView list = activity.findViewById(R.id.group_list);
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Contacts", items.get(0).getName());
        assertEquals("Messages", items.get(1).getName());
        assertEquals("Call log", items.get(2).getName());
    }

    @Test
    public void aTabThatWasLeftShowsItsContentAgain() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ActionBar actionBar = activity.getActionBar();
        // executePendingTransactions applies each tab's fragment switch at once; the walk ends on
        // tab 1, Restore.
        for (int tab : new int[] {1, 0, 2, 1}) {
            actionBar.selectTab(actionBar.getTabAt(tab));
            activity.getFragmentManager().executePendingTransactions();
        }
        // The Backup tab's list is out of the view tree while Restore shows.
        assertNull(activity.findViewById(R.id.group_list));
        assertTrue(activity.findViewById(R.id.no_file_or_sdcard_text).isShown());
        // Returning to tab 0 must show the Backup tab's list and button again, not an empty page.
        actionBar.selectTab(actionBar.getTabAt(0));
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.findViewById(R.id.group_list).isShown());
        assertTrue(activity.findViewById(R.id.btnBackupAllSelect).isShown());
    }

    @Test
    public void progressResultsShowTheErrorTheReportOrTheAskedTab() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        Intent progress = new Intent(activity, RestoreProgressActivity.class);

        activity.startActivityForResult(progress, 200);
        Intent error = new Intent().putExtra("showFinishDialog", true).putExtra("tab", "restore_tag")
                .putExtra("error_string", "The restore failed").putExtra("error_title", R.string.restore_report);
        shadowOf(activity).receiveResult(progress, Activity.RESULT_OK, error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restore report", shadowOf(dialog).getTitle());
        assertEquals("The restore failed", shadowOf(dialog).getMessage());
        assertEquals("restore_tag", activity.getActionBar().getSelectedTab().getTag());

        // The second result has a filePath and no error, so the report opens instead of a dialog.
        activity.startActivityForResult(progress, 100);
        Intent done = new Intent().putExtra("showFinishDialog", true).putExtra("filePath", "/mnt/sdcard/x.gbk");
        shadowOf(activity).receiveResult(progress, Activity.RESULT_OK, done);
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackupReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("/mnt/sdcard/x.gbk", report.getStringExtra("filePath"));

        // newIntent reaches the running activity, and its "tab" extra selects the Backup tab.
        controller.newIntent(new Intent().putExtra("tab", "backup_tag"));
        assertEquals("backup_tag", activity.getActionBar().getSelectedTab().getTag());
    }

    @Test
    public void startedByTheUpdaterHandsItsResultCodeBack() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class);
        // The calling activity is set before setup, so the activity sees another app as its caller
        // from creation, which sets fromOTA.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("updater", "updater.Main"));
        WelcomeActivity activity = controller.setup().get();
        assertTrue(WelcomeActivity.fromOTA);

        Intent progress = new Intent(activity, BackupProgressActivity.class);
        activity.startActivityForResult(progress, 100);
        // The result carries the code to hand back, 1, with the finish extras that open the
        // report.
        shadowOf(activity).receiveResult(progress, Activity.RESULT_OK, new Intent()
                .putExtra("gn.com.android.update.MSG.RESULT_CODE_FOR_OTA", 1)
                .putExtra("showFinishDialog", true).putExtra("filePath", "/mnt/sdcard/x.gbk"));
        // The activity stays open while the report is showing.
        assertFalse(activity.isFinishing());
        BackupReportActivity report = Components.startActivity(BackupReportActivity.class).get();
        report.findViewById(R.id.backup_report_ok).performClick();
        // The report's OK button starts an activity; delivering that intent as a new intent makes
        // WelcomeActivity finish with result code 1.
        controller.newIntent(shadowOf(report).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
