/*
 * Module flags, each a separate bit of a long, so a set of modules ORs into one mask, as
 * CommonUtil.modulesSetToLong does.
 */
package gn.com.android.backuprestore.serialize.util;

public class ModuleName {

    public static final long MODULE_CONTACT = 1 << 0;
    public static final long MODULE_SMS = 1 << 1;
    public static final long MODULE_CALLLOG = 1 << 2;
    public static final long MODULE_CALENDAR = 1 << 3;
    public static final long MODULE_APK = 1 << 4;
    
    public static final long MODULE_SETTINGS = 1 << 5;
    public static final long MODULE_EMAIL = 1 << 6;
    public static final long MODULE_LAUNCHER = 1 << 7;
    
    public static final long MODULE_ALARM = 1 << 8;
    
    /**
     * Only the contact, SMS, call log, calendar and email bits are included.
     */
    public static final long MODULE_ALL = (MODULE_CONTACT | MODULE_SMS | MODULE_CALLLOG | MODULE_CALENDAR | MODULE_EMAIL);
}
