/*
 * Wraps android.util.Log so that output only happens when switched on by flags read once in init.
 * The flags come from a SharedPreferences file named "debug" in another installed package; without
 * that package every flag stays false and each method returns 0 without logging. Callers use it
 * like android.util.Log, and init must run first for any output to appear.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class Log {
    /**
     * Public and mutable; init overwrites it from the "log.file" preference, and nothing in this
     * class reads it.
     */
    public static boolean LOGMODE_FILE = false;
    /**
     * Gates d, i, every w overload and the three-argument e.
     */
    private static boolean LOGON = false;
    /**
     * Gates only the two-argument e.
     */
    private static boolean LOGON_E = false;

    /**
     * Reads the flags through a restricted context of the other package; if it is missing,
     * NameNotFoundException is swallowed and the flags keep their current values.
     */
    public static void init(Context context) {
        try {
            Context ctx = context.createPackageContext("com.obvovan.mfc.tester.logon", Context.CONTEXT_RESTRICTED);
            SharedPreferences sp = ctx.getSharedPreferences("debug", Context.MODE_PRIVATE);
            LOGON = sp.getBoolean("log", false);
            LOGON_E = sp.getBoolean("log.e", false);
            LOGMODE_FILE = sp.getBoolean("log.file", false);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static int d(String tag, String msg) {
        if (!LOGON) {
            // 0 stands for "nothing written"; when logging is on, the android.util.Log result is
            // passed through instead.
            return 0;
        }
        return android.util.Log.d(tag, msg);
    }

    public static int e(String tag, String msg) {
        if (!LOGON_E) {
            return 0;
        }
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable throwable) {
        if (!LOGON) {
            return 0;
        }
        return android.util.Log.e(tag, msg, throwable);
    }

    public static int i(String tag, String msg) {
        if (!LOGON) {
            return 0;
        }
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        if (!LOGON) {
            return 0;
        }
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, Throwable throwable) {
        if (!LOGON) {
            return 0;
        }
        return android.util.Log.w(tag, throwable);
    }

    public static int w(String tag, String msg, Throwable throwable) {
        if (!LOGON) {
            return 0;
        }
        return android.util.Log.w(tag, msg, throwable);
    }
}
