package gn.com.android.backuprestore.serialize;

/**
 * @Description:停止标识
 */
public class StopFlag {
    /**
     * Static, so one stop flag is shared by every backup and restore in the process. The UI
     * thread sets it and the worker threads check it, so every method is synchronized.
     */
    private static boolean isStop = false;
    private static String reason = "Backup and restore is being stopped!";

    public static synchronized boolean isStop() {
        return isStop;
    }

    /**
     * Clears the flag before throwing, so a stop is consumed by exactly one checkStop call.
     */
    public static synchronized void checkStop() throws StopException {
        if (isStop) {
            String reason = StopFlag.reason;
            clear();
            throw new StopException(reason);
        }
    }

    /**
     * Keeps whatever reason is currently set.
     */
    public static synchronized void stop() {
        isStop = true;
    }

    public static synchronized void stop(String reason) {
        isStop = true;
        StopFlag.reason = reason;
    }

    public static synchronized void clear() {
        isStop = false;
        reason = "Backup and restore is being stopped!";
    }

    public static synchronized String getReason() {
        return reason;
    }

    public class StopReanson {
        public static final String UNKOWN_ERROR = "unknown_error";
    }

    public static class StopException extends Exception {
        private static final long serialVersionUID = 1L;

        public StopException() {
            super();
        }

        public StopException(String detailMessage) {
            super(detailMessage);
        }
    }
}
