package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.TextView;

import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.device.PhoneData;
import gn.com.android.backuprestore.group.GroupItem;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.ParserManager;
import gn.com.android.backuprestore.serialize.entity.EntityList;
import gn.com.android.backuprestore.serialize.entity.contact.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private Application app;
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        Device.mountStorage();
        Device.clearStorage();
        Device.registerProviders();
    }

    private void startWelcome() throws Exception {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppState.waitFor(WelcomeActivity::getInitFinished);
    }

    @Test
    public void backsUpTheChosenItemsToAFileAndShowsTheReport() throws Exception {
        PhoneData.seed(app.getContentResolver(), new byte[] {1, 2, 3, 4, 5});
        startWelcome();
        List<GroupItem> items = BackupListGroups.getInstance(app).getSystemDataGroup().getItems();
        assertEquals(2, items.get(0).getBackupCount());
        assertEquals(3, items.get(1).getBackupCount());
        assertEquals(2, items.get(2).getBackupCount());

        welcome.findViewById(R.id.btnBackupAllSelect).performClick();
        Components.startService(BackupService.class);
        BackupProgressActivity progress = Components.startActivity(BackupProgressActivity.class).get();
        AppState.waitFor(() -> ProgressCenter.getInstance().isFinished());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(progress.isFinishing());

        Components.returnResult(welcome, progress);
        BackupReportActivity report = Components.startActivity(BackupReportActivity.class).get();
        String path = PreferenceManager.getDefaultSharedPreferences(app).getString("last_backup_path_full", "");
        assertTrue(path, new File(path).isFile());
        String summary = ((TextView) report.findViewById(R.id.backup_summary)).getText().toString();
        assertTrue(summary, summary.contains("3 system items"));

        ParserManager parser = new ParserManager(path, 1, null);
        parser.parseHeader();
        assertEquals(2, parser.getHeader().getCount(1));
        assertEquals(3, parser.getHeader().getCount(2));
        assertEquals(2, parser.getHeader().getCount(4));
        EntityList contacts = parser.readModuleData(1);
        System.out.println(contacts.getList());
    }
}
