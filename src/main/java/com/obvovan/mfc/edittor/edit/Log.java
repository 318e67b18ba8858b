/*
 * A static logging facade: every level method forwards to one replaceable EdittorLogAdapter held
 * in a static field shared by all callers. The default adapter discards all output, so nothing is
 * logged until setLogAdapter installs a real one. EditImageView logs through this class.
 */
package com.obvovan.mfc.edittor.edit;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

final public class Log {

    /**
     * Method set with the same signatures as android.util.Log, so an adapter can delegate each
     * method directly to it.
     */
    public static interface EdittorLogAdapter {
        int d(String tag, String msg);

        int d(String tag, String msg, Throwable tr);

        int e(String tag, String msg);

        int e(String tag, String msg, Throwable tr);

        String getStackTraceString(Throwable tr);

        int i(String tag, String msg);

        int i(String tag, String msg, Throwable tr);

        int v(String tag, String msg);

        int v(String tag, String msg, Throwable tr);

        int w(String tag, String msg);

        int w(String tag, String msg, Throwable tr);

        int w(String tag, Throwable tr);
    }

    /**
     * Replaces the adapter for every caller. Null is rejected with a NullPointerException, so
     * logAdapter is never null and the wrappers need no null check.
     */
    public static void setLogAdapter(Log.EdittorLogAdapter log) {
        if (log == null) {
            throw new NullPointerException("logAdapter");
        } else {
            Log.logAdapter = log;
        }
    }

    /**
     * Each wrapper returns void and discards the adapter's int result.
     */
    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void d(String tag, String msg) {
        logAdapter.d(tag, msg);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void d(String tag, String msg, Throwable tr) {
        logAdapter.d(tag, msg, tr);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void e(String tag, String msg) {
        logAdapter.e(tag, msg);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void e(String tag, String msg, Throwable tr) {
        logAdapter.e(tag, msg, tr);
    }

    /**
     * Unlike the level methods, this passes the adapter's result through; with the default adapter
     * it is null.
     */
    public static String getStackTraceString(Throwable tr) {
        return logAdapter.getStackTraceString(tr);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void i(String tag, String msg) {
        logAdapter.i(tag, msg);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void i(String tag, String msg, Throwable tr) {
        logAdapter.i(tag, msg, tr);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void v(String tag, String msg, Throwable tr) {
        logAdapter.v(tag, msg, tr);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void v(String tag, String msg) {
        logAdapter.v(tag, msg);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void w(String tag, String msg) {
        logAdapter.w(tag, msg);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void w(String tag, Throwable tr) {
        logAdapter.w(tag, tr);
    }

    @SuppressFBWarnings(
            value = {"RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT"},
            justification = "If the method has a return value, warning is caused by only findbugs of jenkins. Therefore, the return value has been removed from this method"
    )
    public static void w(String tag, String msg, Throwable tr) {
        logAdapter.w(tag, msg, tr);
    }

    // Default adapter: discards all log output
    private static EdittorLogAdapter logAdapter = new Log.EdittorLogAdapter() {
        @Override
        public int d(String tag, String msg) {
            // Every level method of the default adapter returns 0 and does nothing else.
            return 0;
        }

        @Override
        public int d(String tag, String msg, Throwable tr) {
            return 0;
        }

        @Override
        public int e(String tag, String msg) {
            return 0;
        }

        @Override
        public int e(String tag, String msg, Throwable tr) {
            return 0;
        }

        @Override
        public String getStackTraceString(Throwable tr) {
            // Callers receive null here until a real adapter is installed.
            return null;
        }

        @Override
        public int i(String tag, String msg) {
            return 0;
        }

        @Override
        public int i(String tag, String msg, Throwable tr) {
            return 0;
        }

        @Override
        public int v(String tag, String msg, Throwable tr) {
            return 0;
        }

        @Override
        public int v(String tag, String msg) {
            return 0;
        }

        @Override
        public int w(String tag, String msg) {
            return 0;
        }

        @Override
        public int w(String tag, Throwable tr) {
            return 0;
        }

        @Override
        public int w(String tag, String msg, Throwable tr) {
            return 0;
        }
    };
}
