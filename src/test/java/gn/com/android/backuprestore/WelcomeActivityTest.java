package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.widget.ExpandableListView;

import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.group.GroupItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void startsWithThreeTabsAndListsTheSystemItems() throws Exception {
        Device.mountStorage();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        for (int i = 0; i < 50 && !WelcomeActivity.getInitFinished(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(WelcomeActivity.getInitFinished());

        ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals("Backup", actionBar.getTabAt(0).getText());
        assertEquals("Restore", actionBar.getTabAt(1).getText());
        assertEquals("Settings", actionBar.getTabAt(2).getText());

        List<GroupItem> items = BackupListGroups.getInstance(activity).getSystemDataGroup().getItems();
        assertEquals(3, items.size());
        ExpandableListView list = activity.findViewById(R.id.group_list);
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Contacts", items.get(0).getName());
        assertEquals("Messages", items.get(1).getName());
        assertEquals("Call log", items.get(2).getName());
    }
}
