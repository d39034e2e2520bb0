/*
 * Gives short names for the four LogUtil levels; every method is static and keeps no state.
 */
package gn.com.android.backuprestore.util;

/**
 * Short logging calls used across the app. Each one hands on to {@link LogUtil}, which adds the
 * header line and the optional log file; a null message is logged as an empty body.
 */
public class LogUtils {

    public static void log(String tag, String msg) {
        // log writes at info level, not debug.
        LogUtil.i(tag, msg);
    }

    public static void logd(String tag, String msg) {
        LogUtil.d(tag, msg);
    }

    public static void logv(String tag, String msg) {
        LogUtil.v(tag, msg);
    }

    public static void loge(String tag, String msg) {
        LogUtil.e(tag, msg);
    }

    public static void loge(String tag, String msg, Throwable tr) {
        // The message and the throwable become two separate error entries, message first.
        LogUtil.e(tag, msg);
        LogUtil.e(tr);
    }
}
