package com.selvero.base.utils;

import android.util.Log;

/**
 * Writes the app's log lines under one tag.
 */
public class LogUtils {

    private static final String TAG = "selvero";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
