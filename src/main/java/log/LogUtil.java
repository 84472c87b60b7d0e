/*
 * Logs errors under a tag the caller picks; String.valueOf keeps Log.e from receiving a null
 * message.
 */
package log;

import android.util.Log;

public class LogUtil {
    /** Logs an error; a missing message (an exception's null getMessage()) is logged as "null". */
    public static void error(final String tag, final String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
