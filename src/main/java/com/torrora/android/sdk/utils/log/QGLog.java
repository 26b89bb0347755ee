/*
 * Forwards to android.util.Log; LogException writes the exception with its stack trace at error
 * level under tag QGLog.
 */
package com.torrora.android.sdk.utils.log;

import android.util.Log;

public class QGLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogException(Exception e) {
        Log.e("QGLog", "exception", e);
    }
}
