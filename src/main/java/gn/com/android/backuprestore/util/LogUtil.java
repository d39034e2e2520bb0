/*
 * Static logging helper that prefixes each message with its level, a timestamp and the calling
 * thread, file and method, then sends it to Android's Log under a tag beginning with GN_SysBR. The
 * public i, w and e methods all funnel into log(), which builds the text through buildMessge and
 * getMethodInfo and filters it by logLevel. When logToFileEnable is set, log() also appends the
 * text to a daily file or a separate error file on external storage. Those files and their writers
 * are cached in static fields, and the daily pair is reopened when the day window in
 * targetFileBeginTs and targetFileEndTs no longer covers the current time.
 */
package gn.com.android.backuprestore.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {

    private static final String APP_TAG = "GN_SysBR";

    /**
     * Formats the date used in the daily log folder and file name; getDestLogFile parses that same
     * text back to find the start of the day.
     */
    private static final SimpleDateFormat file_date_format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared formatter for each message's timestamp; SimpleDateFormat is not thread-safe, so
     * getTimestamp is synchronized around it.
     */
    private final static SimpleDateFormat log_time_format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    // 日志级别定义
    private static final int logLevel = android.util.Log.INFO;

    // 全局日志开关
    private static final boolean logEnable = true;

    // 日志写入到日志文件的开关
    private static final boolean logToFileEnable = false;

    // 日志是否扩展显示线程信息、方法信息
    private static final boolean extInfoEnable = true;

    // 文件配置
    private static final String FILE_NAME = "backup_restore";
    private static final String FILE_SUFFIX = ".log";
    private static final String FILE_DIR = "/log/backup_restore/";

    /**
     *  错误日志文件名
     */
    private static final String ERROR_FILE_NAME = FILE_NAME+"_error";

    /**
     * Cached daily log file and writer, reused while the current time falls between
     * targetFileBeginTs and targetFileEndTs; -1 means no window has been computed yet.
     */
    private static File targetFile = null;
    private static Writer targetFileWriter = null;
    private static long targetFileBeginTs = -1;
    private static long targetFileEndTs = -1;


    /**
     * Cached error log file and writer, created on the first error write and never replaced after
     * that.
     */
    private static File targetErrFile = null;
    private static Writer targetErrFileWriter = null;


    public static void i(Object logContent) {
        i(APP_TAG, logContent);
    }

    public static void i(String tag, Object logContent) {
        // The tag becomes APP_TAG, an underscore, then the given tag, so i(content) with the
        // default tag logs under GN_SysBR_GN_SysBR.
        log(APP_TAG + "_" + tag, logContent, android.util.Log.INFO);
    }

    public static void d(Object logContent) {
        d(APP_TAG, logContent);
    }

    public static void d(String tag, Object logContent) {
    }

    public static void v(Object logContent) {
        v(APP_TAG, logContent);
    }

    public static void v(String tag, Object logContent) {
    }

    public static void w(Object logContent) {
        w(APP_TAG, logContent);
    }

    public static void w(String tag, Object logContent) {
        log(APP_TAG + "_" + tag, logContent, android.util.Log.WARN);
    }

    public static void e(Object logContent) {
        // Throwables go to e(Throwable), so the full stack trace is logged rather than only the
        // result of toString().
        if (logContent instanceof Throwable) {
            e((Throwable) logContent);
        } else {
            e(APP_TAG, logContent);
        }
    }

    public static void e(String tag, Object logContent) {
        log(APP_TAG + "_" + tag, logContent, android.util.Log.ERROR);
    }

    /**
     * 输出Log
     *
     * @param ex 异常对象
     */
    public static void e(Throwable ex) {
        // Uses the bare APP_TAG and starts the stack trace on a new line after the header.
        log(APP_TAG, "\r\n" + android.util.Log.getStackTraceString(ex), android.util.Log.ERROR);
    }

    /**
     * 输出Log
     *
     * @param tag       日志标签
     * @param logContent 消息对象
     * @param level     日志级别
     */
    private static void log(String tag, Object logContent, int level) {

        if (logEnable) {

            try {
                String messge = buildMessge(logContent, level);

                // INFO, WARN and ERROR are emitted only when logLevel (INFO here) is at or below
                // them; VERBOSE and DEBUG skip this check.
                switch (level) {
                    case android.util.Log.VERBOSE:
                        android.util.Log.v(tag, messge);
                        break;
                    case android.util.Log.DEBUG:
                        android.util.Log.d(tag, messge);
                        break;
                    case android.util.Log.INFO:
                        if (logLevel <= android.util.Log.INFO) {
                            android.util.Log.i(tag, messge);

                        }
                        break;
                    case android.util.Log.WARN:
                        if (logLevel <= android.util.Log.WARN) {
                            android.util.Log.w(tag, messge);

                        }
                        break;
                    case android.util.Log.ERROR:
                        if (logLevel <= android.util.Log.ERROR) {
                            android.util.Log.e(tag, messge);
                        }
                        break;
                    // Any other level is still written, as an error with a fixed prefix in front
                    // of the message.
                    default:
                        android.util.Log.e(tag, "\u4e0d\u652f\u6301\u7684Log\u7ea7\u522b" + messge);
                        break;
                }

                // ERROR entries go to the separate error file, and every other level goes to the
                // daily file.
                if (logToFileEnable) {
                    saveToSDCard(messge, level == android.util.Log.ERROR ? LogFileType.ErrorFile : LogFileType.Ordinary);
                }
            } catch (Exception e) {
                // Failures while formatting or writing are reported through e(Throwable), which
                // enters log() again.
                e(e);
            }
        }
    }

    /**
     * 构建消息内容
     *
     * @param logContent 消息对象
     * @return 格式化后的消息
     */
    private static String buildMessge(Object logContent, int level) {
        String msg;
        // Null content is logged as an empty body rather than as the text null.
        if(logContent==null){
            logContent = "";
        }

        if (extInfoEnable) {

            // Frames from Thread, LogUtil and PerformanceLog are skipped, so the location shown is
            // the code that asked for the log.
            String functionInfo = getMethodInfo(Thread.class, LogUtil.class, PerformanceLog.class);

            if (functionInfo == null) {
                functionInfo = "";
            }

            // Example header: (I MM-dd HH:mm:ss.SSS)[Thread-main: Foo.java:42 bar()] followed by
            // CRLF and the content; if no frame qualifies, the bracketed part is empty.
            functionInfo = "(" + getLevelInfo(level) + " " + getTimestamp() + ")" + functionInfo + "\r\n";

            msg = functionInfo + logContent;
        } else {
            msg = (String) logContent;
        }

        return msg;
    }


    /**
     * Walks the current thread's stack from the top and describes the first non-native frame whose
     * class is not in stripAwayClasses, or returns null when no frame qualifies.
     */
    private static String getMethodInfo(Class<?>... stripAwayClasses) {
        String retStr = null;

        StackTraceElement[] stackTraceArray = Thread.currentThread().getStackTrace();

        if (stackTraceArray != null) {
            outer:
            for (StackTraceElement stackTraceElement : stackTraceArray) {
                if (!stackTraceElement.isNativeMethod()) {

                    for (Class<?> strippedClass : stripAwayClasses) {
                        if (stackTraceElement.getClassName().equals(strippedClass.getName())) {
                            continue outer;
                        }
                    }

                    retStr = "[Thread-" + Thread.currentThread().getName() + ": " + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + " " + stackTraceElement.getMethodName() + "()]";
                    break;
                }
            }
        }

        return retStr;
    }

    /**
     * Maps Android's level constants to one letter; an unknown level yields the same fixed text
     * that log() uses in its default branch.
     */
    private static String getLevelInfo(int level) {
        String retStr;
        switch (level) {
            case android.util.Log.VERBOSE:
                retStr = "V";
                break;
            case android.util.Log.DEBUG:
                retStr = "D";
                break;
            case android.util.Log.INFO:
                retStr = "I";
                break;
            case android.util.Log.WARN:
                retStr = "W";
                break;
            case android.util.Log.ERROR:
                retStr = "E";
                break;
            default:
                retStr = "\u4e0d\u652f\u6301\u7684Log\u7ea7\u522b";
                break;
        }
        return retStr;
    }

    /**
     * 获取系统时间
     *
     * @return 返回日期+时间
     */
    private static synchronized String getTimestamp() {
        return log_time_format.format(new Date());
    }

    /**
     * 保存日志到SDCard
     *
     * @param strContent 日志字符内容
     */
    private static void saveToSDCard(String strContent, LogFileType type) throws Exception {

        // Writes only when external storage reports MEDIA_MOUNTED, and otherwise drops the entry
        // without error. Each entry is preceded by CRLF and flushed at once, so it reaches the
        // file without waiting for the buffer to fill.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 获取要写入的日志文件写入器
            Writer bw = getDestLogWriter(type);
            // 加入换行标记
            bw.write("\r\n");

            // 写入到文件中
            bw.write(strContent);

            // 调用flush使之生效
            bw.flush();
        }
    }

    /**
     * 获取要写入到的文件目标文件的写入器
     *
     * @return 目标日志文件写入器
     */
    private static Writer getDestLogWriter(LogFileType type) throws Exception {
        Writer bw;
        if (type == LogFileType.ErrorFile) {

            if (targetErrFileWriter == null) {
                // Opened in append mode on first use and reused for each later error.
                targetErrFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getDestLogFile(LogFileType.ErrorFile), true)));
            }
            bw = targetErrFileWriter;
        } else {

            long currentTs = System.currentTimeMillis();
            // A new daily writer is opened when none exists yet or when the current time lies
            // outside the cached day window, for example just after midnight.
            if (targetFileWriter == null || currentTs > targetFileEndTs || currentTs < targetFileBeginTs) {
                targetFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getDestLogFile(LogFileType.Ordinary), true)));
            }
            bw = targetFileWriter;
        }

        return bw;
    }

    /**
     * 获取要写入到的文件目标文件
     *
     * @return 目标日志文件
     */
    private static File getDestLogFile(LogFileType type) throws Exception {
        File targetFile_back;

        // Paths sit under the external storage root: /log/backup_restore/backup_restore_error.log
        // for errors, and /log/backup_restore/yyyy-MM-dd/backup_restore_yyyy-MM-dd.log for other
        // entries.
        File sdCardDir = Environment.getExternalStorageDirectory();

        String filePath = sdCardDir.getPath() + FILE_DIR;

        if (type == LogFileType.ErrorFile) {

            // The error file is resolved only once; its parent folders and an empty file are
            // created if absent.
            if (targetErrFile == null) {
                filePath += ERROR_FILE_NAME + FILE_SUFFIX;

                targetErrFile = new File(filePath);

                // 如果文件不存在则先创建文件及其父文件夹
                if (!targetErrFile.exists()) {
                    targetErrFile.getParentFile().mkdirs();
                    targetErrFile.createNewFile();
                }

            }

            targetFile_back = targetErrFile;
        } else {

            // 获取当前时间
            long currentTs = System.currentTimeMillis();

            // 判断目标日志文件是否过期
            if (targetFile == null || currentTs > targetFileEndTs || currentTs < targetFileBeginTs) {

                // 获取文件名称
                String fileDatePath = file_date_format.format(new Date(currentTs));
                filePath += fileDatePath + "/" + FILE_NAME + "_" + fileDatePath + FILE_SUFFIX;
                targetFile = new File(filePath);

                // 如果文件不存在则先创建文件及其父文件夹
                if (!targetFile.exists()) {
                    targetFile.getParentFile().mkdirs();
                    targetFile.createNewFile();

                    // 此处计算校验过期时间
                    targetFileBeginTs = (new SimpleDateFormat("yyyy-MM-dd")).parse(fileDatePath).getTime();
                    targetFileEndTs = targetFileBeginTs + (24 * 60 * 60 * 1000) - 1;
                }

            }

            targetFile_back = targetFile;
        }
        return targetFile_back;
    }

    /**
     * 日志文件类型
     */
    private enum LogFileType {
        Ordinary, ErrorFile
    }
}
