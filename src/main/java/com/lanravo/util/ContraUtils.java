package com.lanravo.util;

import android.util.Log;

import com.lanravo.storage.LanravoPreferences;

/**
 * Logging for the SDK. Levels are "v", "d", "i", "w" and "e". Warnings and errors always reach the
 * log; verbose, debug and info lines only while logging is switched on from the debug menu
 * ({@link LanravoPreferences#toggleLoggingStatus()}).
 */
public final class ContraUtils {

    private ContraUtils() {
    }

    public static void log(String tag, String level, String msg) {
        log(tag, level, null, msg);
    }

    public static void log(String tag, String level, Throwable e, String msg) {
        if (!isLoggable(level)) {
            return;
        }
        // A null message is logged as "null", since Log rejects a null message.
        String text = msg == null ? "null" : msg;
        // A null or unknown level logs at debug.
        switch (level == null ? "" : level) {
            case "e":
                Log.e(tag, text, e);
                break;
            case "w":
                Log.w(tag, text, e);
                break;
            case "i":
                Log.i(tag, text, e);
                break;
            case "v":
                Log.v(tag, text, e);
                break;
            default:
                Log.d(tag, text, e);
                break;
        }
    }

    static boolean isLoggable(String level) {
        if ("e".equals(level) || "w".equals(level)) {
            return true;
        }
        // Before the preferences exist, only warnings and errors are logged.
        LanravoPreferences preferences = LanravoPreferences.instance();
        return preferences != null && preferences.getLoggingStatus();
    }
}
