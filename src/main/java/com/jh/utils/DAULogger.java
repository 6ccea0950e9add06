/*
 * Writes the ads code's debug messages to Logcat under one shared tag.
 */
package com.jh.utils;

import android.util.Log;

public class DAULogger {
    private static final String TAG = "DAU-Ads";

    // 调试日志
    public static void LogDByDebug(String msg) {
        Log.d(TAG, msg);
    }
}
