package gn.com.android.backuprestore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gn.com.android.backuprestore.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start runner: does the phone's part under Robolectric (its storage; with
 * -Dstart.phone=full also the calendar and e-mail properties, the calendar provider and the
 * assist service), starts WelcomeActivity as the launcher would, prints the texts on the screen
 * and saves a screen shot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Device.mountStorage();
        Device.registerProviders();
        if ("full".equals(System.getProperty("start.phone"))) {
            Device.setPhoneProperties();
            Device.installCalendar();
            Device.connectAssistService();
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
