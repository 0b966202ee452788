/*
 * Builds each log line from a format string, optional arguments and an optional throwable, under
 * one tag.
 */
package app.lib.loader.utils;

import android.util.Log;

/**
 * Writes the loader's messages to Android's log.
 */
final public class LoaderLog {

    private static final String TAG = "Loader";

    private LoaderLog() {
    }

    public static void warn(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void log(int priority, Throwable ex, String message, Object... args) {
        // Skipping format when there are no arguments leaves a literal % in the message untouched.
        if (args.length > 0) {
            message = String.format(message, args);
        }
        if (ex != null) {
            message = message + "\n" + Log.getStackTraceString(ex);
        }
        Log.println(priority, TAG, message);
    }
}
