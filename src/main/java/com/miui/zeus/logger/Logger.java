/*
 * Writes debug and warning log lines whose tags all carry one fixed prefix, so they filter
 * together.
 */
package com.miui.zeus.logger;

import android.util.Log;

public class Logger {
    private static final String PREFIX = "zeus-";

    public static String tag(String tag) {
        return PREFIX + tag;
    }

    public static void d(String tag, String msg) {
        Log.d(tag(tag), msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag(tag), msg);
    }
}
