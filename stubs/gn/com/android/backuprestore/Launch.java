package gn.com.android.backuprestore;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start runner: does the phone's part under Robolectric (its storage and providers), starts
 * WelcomeActivity as the launcher would, prints the texts on the screen and saves a screen shot
 * under target/. -Dstart.seed=true first puts 2 contacts (one with a photo), 3 messages and 2 calls
 * on the phone; -Dstart.backup=true then runs a backup from the Backup tab (see backup()).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Device.mountStorage();
        Device.registerProviders();
        if (Boolean.getBoolean("start.seed")) {
            PhoneData.seed(RuntimeEnvironment.getApplication().getContentResolver(), CommonUtil.readAll(
                    RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.backup_icon)));
        }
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
    }

    /**
     * Presses the backup button, lets the backup run (or stops it, with -Dstart.stop=true) and
     * shows the progress screen, then the report screen or what is left in the backup folder.
     */
    private static void backup(WelcomeActivity activity) throws Exception {
        File folder = new File(Device.SDCARD, "backup/BackupRestore");
        List<String> before = folder.exists() ? Arrays.asList(folder.list()) : new ArrayList<String>();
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
            List<String> left = new ArrayList<String>(Arrays.asList(folder.list()));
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
