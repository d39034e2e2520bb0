/*
 * Skips Robolectric's service-intent check below Lollipop targets and defers to its shadow
 * otherwise.
 */
package gn.com.android.backuprestore.device;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the phone's rule on service intents: like Android, it refuses an implicit service
 * intent only from an app that targets Lollipop or later (Robolectric refuses it always).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowImplicitBindContext extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
