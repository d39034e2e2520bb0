/*
 * Test helpers that return the app to a fresh state before each test, wait for work finished on
 * the app's own threads, and run a backup without its screens. reset must run first in every
 * setUp: the app keeps its state in static singletons and flags, which survive between tests in
 * one JVM. After a reset, waitFor pumps the Robolectric main looper while worker threads proceed,
 * so callbacks they post to the UI thread actually run. backUp builds on both helpers.
 */
package gn.com.android.backuprestore;

import android.content.Context;

import gn.com.android.backuprestore.business.TaskManager;
import gn.com.android.backuprestore.device.Device;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.storage.GBKStorageManager;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helpers: clears the app's singletons, which live on between tests in one JVM, gives the
 * phone its storage without backups, waits for work that runs on the app's own threads, and
 * runs a backup.
 */
public class AppState {

    public static void reset() throws Exception {
        BackupListGroups.instance = null;
        clear(GBKStorageManager.class, "instance");
        clear(ProgressCenter.class, "instance");
        clear(GlobalServices.class, "instance");
        clear(ListModeChangeNotifier.class, "instance");
        // A boolean static cannot be set to null through reflection, so this flag gets false
        // through the three-argument clear.
        clear(WelcomeActivity.class, "initFinished", false);
        StopFlag.clear();
        Device.mountStorage();
        Device.clearStorage();
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 100 ms give the 20-second cap. On timeout the loop just ends without
        // failing, so callers assert the condition again themselves.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // One more idle after the condition holds runs callbacks posted at the moment the work
        // ended.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The app's backup of the given modules, started as a service starts it and run to its end.
     */
    public static void backUp(Context context, long modules) throws Exception {
        // The progress center is reset and started before the task, because waitFor then polls its
        // isFinished.
        ProgressCenter.getInstance().reset();
        ProgressCenter.getInstance().start();
        new TaskManager(context).startBackupTask(modules, null);
        waitFor(() -> ProgressCenter.getInstance().isFinished());
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        clear(cls, name, null);
    }

    /**
     * Static fields only, as the target object is null; a missing field name throws
     * NoSuchFieldException.
     */
    private static void clear(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
