/*
 * Reads a stored id string from the app's default shared preferences and judges whether an id
 * holds a real value; its Logger forwards a throwable to LoaderLog as a warning with a fixed
 * message.
 */
package app.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import app.lib.loader.utils.LoaderLog;

/**
 * Reads the advertising ids that the device's identifier service stored, and logs failures.
 */
final public class AdUtils {

    public static final Logger logger = new Logger();

    private AdUtils() {
    }

    /** The id JSON stored under name in the default preferences, or "" when there is none. */
    public static String readId(Context context, String name) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name, "");
    }

    /** False for null, "" and an id made only of zeros and dashes, as a withheld id reads. */
    public static boolean isValidId(String id) {
        // "00000000-0000" matches and is invalid; "aa-1" has other characters and is valid.
        return id != null && !id.matches("[0-]*");
    }

    public static class Logger {

        public void log(Throwable e) {
            LoaderLog.log(Log.WARN, e, "Device detail failed");
        }
    }
}
