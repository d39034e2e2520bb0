/*
 * Declares one public static string, which can be reassigned because it is not final.
 */
package gn.com.android.backuprestore.util;

public class Tags {
    public static String File_Access = "file_access";
}
