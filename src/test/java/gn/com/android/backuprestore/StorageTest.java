/*
 * Checks where a backup is saved as storage appears and goes away. A second volume is made to
 * appear by creating /mnt/sdcard2 and registering StatFs figures for it; pressing the backup
 * button makes GBKStorageManager pick its storage again, and an unmount broadcast sends it back to
 * internal storage. tearDown deletes that folder and mounts storage again, because both tests
 * change what Device set up.
 */
package gn.com.android.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import gn.com.android.backuprestore.device.Components;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.device.PhoneData;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.storage.GBKStorageManager;
import gn.com.android.backuprestore.storage.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final File SDCARD2 = new File("/mnt/sdcard2");
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        Device.registerProviders();
    }

    @After
    public void tearDown() {
        SDCARD2.delete();
        Device.mountStorage();
    }

    @Test
    public void backupPrefersTheSdCardAndAnUnmountMovesToTheStorageLeft() throws Exception {
        PhoneData.seed(app.getContentResolver(), null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppState.waitFor(WelcomeActivity::getInitFinished);
        GBKStorageManager manager = GBKStorageManager.getInstance(app);
        // With no second volume present, internal storage is current once init has finished.
        assertEquals(Storage.INTERNAL_STORAGE_ID, manager.getCurrentStorage().getStorageID());

        SDCARD2.mkdirs();
        // 16384 free and available blocks out of 32768 give the second volume room.
        ShadowStatFs.registerStats(SDCARD2.getPath(), 32768, 16384, 16384);
        welcome.findViewById(R.id.btnBackupAllSelect).performClick();
        assertEquals(Storage.SDCARD_STORAGE_ID, manager.getCurrentStorage().getStorageID());
        assertEquals("Backing up to the SD card", ShadowToast.getTextOfLatestToast());
        assertEquals(Device.SDCARD + "/backup/BackupRestore", manager.getCurrentSavePath());
        assertTrue(manager.getCurrentStorage().isInThisStorage(manager.getCurrentSavePath()));
        // The save path lies under Device.SDCARD, not under the new volume, and isInThisStorage
        // tells the two apart.
        assertFalse(manager.getCurrentStorage().isInThisStorage(SDCARD2 + "/backup/BackupRestore"));

        SDCARD2.delete();
        // The unmount uri names the second volume, whose folder is already gone; current storage
        // then returns to internal.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file://" + SDCARD2)));
        ShadowLooper.idleMainLooper();
        assertEquals(Storage.INTERNAL_STORAGE_ID, manager.getCurrentStorage().getStorageID());
    }

    @Test
    public void theProgressScreenNamesThePhoneStorageWhenItIsRemovedAfterTheBackupPress() throws Exception {
        PhoneData.seed(app.getContentResolver(), null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppState.waitFor(WelcomeActivity::getInitFinished);
        welcome.findViewById(R.id.btnBackupAllSelect).performClick();
        Components.startService(BackupService.class);

        // Storage is cleared only after the press has asked for the backup service, so the
        // progress screen must still name where the backup was started.
        Device.clearStorage();
        new File(Device.SDCARD).delete();
        BackupProgressActivity screen = Components.startActivity(BackupProgressActivity.class).get();
        assertEquals("Backup to: Phone storage/backup/BackupRestore",
                ((TextView) screen.findViewById(R.id.path_textview)).getText().toString());
        // Waiting until the backup stops running keeps its worker out of the next test.
        AppState.waitFor(() -> !ProgressCenter.getInstance().isRunning());
    }
}
