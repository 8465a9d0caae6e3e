/*
 * Debug logging helper. It logs an object's toString under the LogUtils simple name as tag, or,
 * for a Throwable, its full stack trace rendered into a string; a null object logs nothing.
 */
package me.garsavio.G7Annotation.Utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {
    private static final String TAG = LogUtils.class.getSimpleName();


    public static void debug(Object object) {
        debug(TAG, object);
    }

    private static void debug(String tag, Object object) {
        if (object != null) {
            if (object instanceof Throwable) {
                // The cast selects the Throwable overload, so exceptions are logged with their
                // stack trace rather than just their message.
                debug(tag, (Throwable) object);
            } else {
                Log.d(tag, object.toString());
            }
        }
    }

    private static void debug(String tag, Throwable e) {
        Log.d(tag, getExceptionStackTraceMessage(e));
    }


    /**
     * Get stack trace info.
     * 
     * @param exception The exception to log.
     * @return The stack trace string of the exception.
     */
    private static String getExceptionStackTraceMessage(Throwable exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The trace, including any causes, is written into sw through pw, so it can be logged as
        // one string.
        exception.printStackTrace(pw);
        return sw.toString();
    }
}
