/*
 * Writes debug messages to the Android log, under the fixed tag or under a tag the caller gives.
 */
package app.common;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void log(String label, String message) {
        // Label and message are joined with no separator, so the label needs its own trailing
        // space.
        Log.d(TAG, label + message);
    }

    public static void logWithTag(String tag, String message) {
        Log.d(tag, message);
    }

    /** Logs the bytes in hex after the label, e.g. "label 90 3C 7F". */
    public static void logBytes(String label, byte[] data) {
        StringBuilder builder = new StringBuilder(label);
        if (data != null) {
            for (byte b : data) {
                builder.append(String.format(" %02X", b));
            }
        }
        Log.d(TAG, builder.toString());
    }
}
