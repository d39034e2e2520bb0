/*
 * Declares one public constant string, named as a shared-preferences key.
 */
package gn.com.android.backuprestore.util;

public class SharedPreferencesKeys {
    public static final String SELECT_NO_ITEM = "selectNoItem";
}
