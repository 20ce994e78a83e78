/*
 * Sends the app's info, warning and error messages to the Android log under one fixed tag,
 * formatting printf-style arguments first when any are given.
 */
package app.logging;

import android.util.Log;

/**
 * Class AppLogger writes the app's log messages through android.util.Log
 */
public class AppLogger {

    /**
     * Tests look up this tag through ShadowLog.getLogsForTag to find the app's messages.
     */
    private static final String TAG = "ceasy";

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    /**
     * The throwable goes to Log.e as a separate argument, so its stack trace is logged along with
     * the message.
     */
    public static void error(Throwable throwable, String message, Object... args) {
        Log.e(TAG, format(message, args), throwable);
    }

    /**
     * Formats only when arguments are given, so a message that holds a URL with "%" stays as it is
     */
    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
