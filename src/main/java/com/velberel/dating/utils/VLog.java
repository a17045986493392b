/*
 * Writes verbose, info and warning log lines under one fixed tag, and formats the message with
 * String.format only when arguments are given.
 */
package com.velberel.dating.utils;

import android.util.Log;

/** Logging with printf-style messages. */
public class VLog {

    private static final String TAG = "dating";

    public static void v(String fmt, Object... args) {
        Log.v(TAG, format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void w(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (Exception e) {
            // A pattern that does not match its arguments logs the raw pattern instead of throwing
            // from a log call.
            return fmt;
        }
    }
}
