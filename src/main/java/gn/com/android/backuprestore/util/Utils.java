/*
 * Gathers stateless static helpers used across the app: module bitmask tests and counts built on
 * CommonUtil and ModuleName, progress text lookup, fetching icons and converting between Drawable
 * and PNG bytes, size formatting, recognising automatic backups through the default
 * SharedPreferences, path joining and a status-bar notice. The module helpers treat a task set as
 * a long mask with one bit per module (1, 2, 4 up to 256). No method keeps state between calls.
 */
package gn.com.android.backuprestore.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.WelcomeActivity;
import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Small helpers shared by the screens, the services and the backup managers.
 */
public class Utils {

    /**
     * The name of the method that called the caller of this one, for log lines.
     */
    public static String getFunctionName() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Walks the stack from the top and returns the method name of the first frame whose class
        // is neither Thread nor Utils; it returns "" when no such frame exists.
        for (StackTraceElement element : stack) {
            if (!element.getClassName().equals(Thread.class.getName())
                    && !element.getClassName().equals(Utils.class.getName())) {
                return element.getMethodName();
            }
        }
        return "";
    }

    public static String getThreadName() {
        return Thread.currentThread().getName();
    }

    public static boolean hasThisModule(long allTask, long module) {
        // True only when every bit of module is set in allTask: with allTask 7 (1|2|4), module 4
        // gives 7&4 = 4, so true, and module 8 gives 0, so false. Module 0 always gives true.
        return (allTask & module) == module;
    }

    /**
     * ORs the module ids together, so several apps (each 16) count once. Null or empty gives 0.
     */
    public static long taskListToLong(List<Long> tasks) {
        // The list is copied into a HashSet first, so a repeated id is passed only once.
        return CommonUtil.modulesSetToLong(tasks == null ? null : new HashSet<Long>(tasks));
    }

    /**
     * Number of modules in the mask, leaving out the apps module (16).
     */
    public static int getSystemGroupCount(long tasks) {
        // The apps bit is cleared before counting: 19 (1|2|16) becomes 3, so only contacts and sms
        // are counted.
        return CommonUtil.getModuleCount(tasks & ~ModuleName.MODULE_APK);
    }

    public static String getProgressString(Context context, long module, boolean isBackup) {
        int id;
        // Only a single-module value matches a case; a combined mask such as 3 (contacts and sms)
        // falls to the general backing-up or restoring text.
        switch ((int) module) {
        case 1:
            id = isBackup ? R.string.is_backuping_contacts : R.string.is_restoring_contacts;
            break;
        case 2:
            id = isBackup ? R.string.is_backuping_sms : R.string.is_restoring_sms;
            break;
        case 4:
            id = isBackup ? R.string.is_backuping_calllog : R.string.is_restoring_calllog;
            break;
        case 8:
            id = isBackup ? R.string.is_backuping_calendar : R.string.is_restoring_calendar;
            break;
        case 16:
            id = isBackup ? R.string.is_backuping_apk : R.string.is_restoring_apk;
            break;
        case 32:
            id = isBackup ? R.string.is_backuping_settings : R.string.is_restoring_settings;
            break;
        case 64:
            id = isBackup ? R.string.is_backuping_email : R.string.is_restoring_email;
            break;
        case 128:
            id = isBackup ? R.string.is_backuping_launcher : R.string.is_restoring_launcher;
            break;
        case 256:
            id = isBackup ? R.string.is_backuping_alarm : R.string.is_restoring_alarm;
            break;
        default:
            id = isBackup ? R.string.is_backuping : R.string.is_restoring;
            break;
        }
        return context.getString(id);
    }

    /**
     * The launcher icon of an installed package, or null when the package is absent.
     */
    public static Drawable fetchApplicationIcon(Context context, String packageName) {
        try {
            // getApplicationIcon throws NameNotFoundException for a package that is not installed,
            // which is turned into null.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The icon of the activity that handles the intent, or null when none does.
     */
    public static Drawable fetchActivityIcon(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // With flags 0, resolveActivity picks the activity the system would start and gives null
        // when nothing handles the intent.
        ResolveInfo info = pm.resolveActivity(intent, 0);
        return info == null ? null : info.loadIcon(pm);
    }

    public static byte[] drawable2Bytes(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        // A BitmapDrawable already owns a bitmap, which is used without redrawing.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Intrinsic sizes are -1 for drawables with no natural size, such as plain colours;
            // the floor of 1 keeps createBitmap from throwing on a size below 1.
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, or the drawable paints into an empty area and the
            // bitmap stays transparent.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; transparency is kept.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Drawable bytes2Drawable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // decodeByteArray gives null for bytes that are not an image, and that null is passed on.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }

    /**
     * Formats a byte count as "512 B", "12.3 KB", "4.5 MB" or "1.2 GB".
     */
    public static String formatFileLength(long length) {
        // Values below 1024, including 0 and negative counts, are printed as whole bytes.
        if (length < 1024) {
            return length + " B";
        }
        String[] units = { "KB", "MB", "GB" };
        double value = length;
        int unit = -1;
        // Each pass divides by 1024 and moves up one unit. For 1536 one pass gives 1.5 and unit 0,
        // so "1.5 KB". The loop stops at GB, so 5 TB prints as "5120.0 GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // String.format uses the default locale, so some devices print a comma, as in "1,5 KB".
        return String.format("%.1f %s", value, units[unit]);
    }

    /**
     * True when mtime is the last-modified time of one of the two automatic backups that
     * TaskManager recorded.
     */
    public static boolean isAutoTask(Context context, long mtime) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preferences hold the times as strings, so mtime is compared in its decimal text
        // form; a missing key gives null, which never equals the value.
        String value = String.valueOf(mtime);
        return value.equals(sp.getString(BackupOperationType.FINAL_AUTO_BACKUP, null))
                || value.equals(sp.getString(BackupOperationType.LAST_AUTO_BACKUP, null));
    }

    /**
     * The backup folder, relative to a storage root.
     */
    public static String getBackupPath(Context context) {
        return context.getString(R.string.backup_dir);
    }

    public static String addSeparatorToPath(String path) {
        // "/sdcard" becomes "/sdcard/", while "/sdcard/" is returned unchanged; a null path
        // throws.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * Joins the strings with the token between them; an empty list gives "".
     */
    public static String buildStringWithToken(List<String> strings, String token) {
        StringBuilder sb = new StringBuilder();
        // ["a", "b"] with "," gives "a,b"; the token goes only between items, and a null list
        // throws.
        for (int i = 0; i < strings.size(); i++) {
            if (i > 0) {
                sb.append(token);
            }
            sb.append(strings.get(i));
        }
        return sb.toString();
    }

    /**
     * Posts a status-bar notice that opens WelcomeActivity.
     */
    public static void notifyUser(String ticker, String title, String text, Context context) {
        // The application context is used so the notification and its PendingIntent outlive the
        // calling screen.
        Context appContext = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.backup_icon, ticker,
                System.currentTimeMillis());
        Intent intent = new Intent(appContext, WelcomeActivity.class);
        // CLEAR_TOP reuses a WelcomeActivity already in the task and closes the screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT lets a later call replace the extras of an existing PendingIntent
        // with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(appContext, title, text, contentIntent);
        // Assigning, not OR-ing, leaves FLAG_AUTO_CANCEL as the only flag, so a tap dismisses the
        // notice.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Every call uses the same id, so a new notice replaces the previous one instead of
        // stacking.
        nm.notify(R.id.notification_id, notification);
    }
}
