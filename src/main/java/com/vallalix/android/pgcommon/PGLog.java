/*
 * Writes the game's messages to the Android log: plain and formatted messages at info level, and
 * messages with a throwable at error level together with its stack trace.
 */
package com.vallalix.android.pgcommon;

import android.util.Log;

/**
 * The game's logging, written to the Android log.
 */
public class PGLog {
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logf(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void logx(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
