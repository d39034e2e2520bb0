/*
 * Each helper takes the next intent that Robolectric recorded and throws IllegalStateException
 * unless it names the requested class. Tests must therefore ask for components in the order the
 * app started them.
 */
package gn.com.android.backuprestore.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the phone's activity manager. Under Robolectric a started service or activity is
 * only recorded; this starts the one the app asked for, answers the app's binds to a started
 * service with that service's binder, and hands a finished activity's result to its caller.
 */
public class Components {

    /**
     * Creates the service that the app started and runs its onStartCommand. Robolectric lists
     * bound services among the started ones: those before it are passed over.
     */
    public static <T extends Service> ServiceController<T> startService(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(app).getNextStartedService();
        }
        next(intent, cls);
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                new ComponentName(app, cls), controller.get().onBind(intent));
        return controller.startCommand(0, 1);
    }

    /**
     * Creates, starts and resumes the activity that the app started last.
     */
    public static <T extends Activity> ActivityController<T> startActivity(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(cls, next(shadowOf(app).getNextStartedActivity(), cls))
                .setup();
    }

    /**
     * Delivers the result that a finished activity set to the activity that started it for one.
     */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static Intent next(Intent intent, Class<?> cls) {
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("The app did not start " + cls.getSimpleName()
                    + " (next: " + intent + ")");
        }
        return intent;
    }
}
