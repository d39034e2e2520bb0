/*
 * Application subclass that holds only public static theme flags and two theme type name
 * constants, with no lifecycle overrides.
 */
package gn.com.android.backuprestore;

import android.app.Application;

public class BackupRestoreApp  extends Application{
    private static final String TAG = "GnBackupTheme";
    public static boolean mLightTheme = false;
    public static boolean mDarkTheme = false;
    public static final String TYPE_LIGHT_THEME = "LIGHTTHEME";
    public static final String TYPE_DARK_THEME = "DARKTHEME";
}
