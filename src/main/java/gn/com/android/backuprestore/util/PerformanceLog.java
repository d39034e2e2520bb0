/*
 * Times nested operations per thread. logBegin pushes a record holding a start time onto a
 * thread-local stack and logs a start line; the matching logEnd pops the newest record and logs
 * the elapsed milliseconds, both through LogUtil.i. Calls must pair up in last-in-first-out order
 * on the same thread. Both methods do nothing while switchON is false.
 */
package gn.com.android.backuprestore.util;

import java.util.Stack;

public class PerformanceLog {
    private static boolean switchON = false;

    private static int controlLevel = 1;

    private static int defaultLevel = 5;

    /**
     * Each thread gets its own stack, so begin and end pairs on different threads don't interfere.
     */
    private static ThreadLocal<Stack<LogInfo>> localStack = new ThreadLocal<Stack<LogInfo>>() {
        protected Stack<LogInfo> initialValue() {
            return new Stack<LogInfo>();
        }
    };

    public static void logBegin() {
        logBegin(null, null, defaultLevel);
    }

    public static void logBegin(String info) {
        logBegin(null, info, defaultLevel);
    }

    public static void logBegin(String info, int level) {
        logBegin(null, info, level);
    }

    public static void logBegin(String tag, String info) {
        logBegin(tag, info, defaultLevel);
    }

    public static void logBegin(String tag, String info, int level) {
        try {
            if (!switchON) {

            } else {

                LogInfo logInfo;

                // A level outside 1 to 7, or below controlLevel, falls back to defaultLevel, so
                // logBegin("x", 9) is recorded at level 5.
                if (level < 1
                        || level > 7
                        || level < controlLevel) {
                    logInfo = new LogInfo(tag, info, defaultLevel, System.currentTimeMillis());
                } else {
                    logInfo = new LogInfo(tag, info, level, System.currentTimeMillis());
                }

                localStack.get().push(logInfo);


                LogUtil.i(getTag(tag), buildLogMsg(-1, logInfo));

            }
        } catch (Exception e) {
            // Any exception, including one from LogUtil, becomes a single error line instead of
            // reaching the caller.
            LogUtil.e("\u7531\u4e8e\u4e0d\u6b63\u786e\u4f7f\u7528\u6216\u6d41\u7a0b\u5f02\u5e38\uff0c\u6027\u80fd\u5de5\u5177\u5df2\u4e0d\u53ef\u7528");
        }
    }

    public static void logEnd() {

        try {
            if (!switchON) {

            } else {
                // Calling logEnd without a prior logBegin on this thread pops an empty stack,
                // which throws EmptyStackException and lands in the catch below.
                LogInfo logInfo = localStack.get().pop();

                long endTime = System.currentTimeMillis();

                long timeElapse = endTime - logInfo.beginTime;

                LogUtil.i(getTag(logInfo.tag), buildLogMsg(timeElapse, logInfo));
            }
        } catch (Exception e) {
            LogUtil.e("\u7531\u4e8e\u4e0d\u6b63\u786e\u4f7f\u7528\u6216\u6d41\u7a0b\u5f02\u5e38\uff0c\u6027\u80fd\u5de5\u5177\u5df2\u4e0d\u53ef\u7528");
        }
    }

    private static String getTag(String tag) {
        return tag == null ? "\u6027\u80fd\u65e5\u5fd7\uff1a" : "\u6027\u80fd\u65e5\u5fd7\uff1a" + tag;
    }

    private static String buildLogMsg(long elapse, LogInfo logInfo) throws Exception {

        StringBuilder sb = new StringBuilder();

        // Indents by 8 - level groups of four dashes: level 7 gets one group, the default level 5
        // gets three, and level 1 gets seven.
        for (int offLevel = 7 - logInfo.level; offLevel >= 0; offLevel--) {
            sb.append("----");
        }

        // The -1 passed by logBegin selects the start text; logEnd's elapse of 0 or more selects
        // the end text with the duration.
        if (elapse >= 0) {
            sb.append(logInfo.traceId
                    + "(" + logInfo.level + ")"
                    + ".\u7ed3\u675f\u6267\u884c\u64cd\u4f5c " + logInfo.info
                    + "; \u65f6\u95f4\u6d88\u8017" + elapse + "\u6beb\u79d2");
        } else {
            sb.append(logInfo.traceId
                    + "(" + logInfo.level + ")"
                    + ".\u5f00\u59cb\u6267\u884c\u64cd\u4f5c " + logInfo.info);
        }

        return sb.toString();
    }

    private static class LogInfo {
        private static int id = 0;

        String tag;
        String info;
        int level;
        long beginTime;
        String traceId;

        public LogInfo(String tag, String info, int level, long beginTime) {
            super();
            this.tag = tag;
            this.info = info;
            this.level = level;
            this.beginTime = beginTime;
            // The counter is static and shared by all threads, and "00" is a fixed prefix, so the
            // first id is TraceId:001 and the twelfth is TraceId:0012.
            this.traceId = "TraceId:00" + (++id);
        }

    }
}
