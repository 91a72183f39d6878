/*
 * Stand-in for the KLog logging library (com.socks.library.KLog), which no registry serves:
 * only the calls this app makes, written through android.util.Log, silent after init(false).
 */
package com.socks.library;

import android.util.Log;

public final class KLog {
    private static final String DEFAULT_TAG = "KLog";
    private static boolean enabled = true;

    public static void init(boolean showLog) {
        enabled = showLog;
    }

    public static void a(Object msg) {
        log(Log.ASSERT, DEFAULT_TAG, msg);
    }

    public static void d(Object msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void d(String tag, Object... objects) {
        log(Log.DEBUG, tag, objects);
    }

    public static void e(Object msg) {
        log(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(String tag, Object... objects) {
        log(Log.ERROR, tag, objects);
    }

    public static void i(Object msg) {
        log(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void w(Object msg) {
        log(Log.WARN, DEFAULT_TAG, msg);
    }

    private static void log(int priority, String tag, Object... objects) {
        if (!enabled) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Object object : objects) {
            if (text.length() > 0) {
                text.append(' ');
            }
            // Each argument is turned to text and joined with spaces, with no caller location
            // added, unlike KLog, whose output names the calling class and line.
            text.append(object instanceof Throwable ? Log.getStackTraceString((Throwable) object) : String.valueOf(object));
        }
        Log.println(priority, tag, text.toString());
    }
}
