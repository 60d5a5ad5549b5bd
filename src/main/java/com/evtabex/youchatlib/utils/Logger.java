/*
 * Wraps Android log calls behind a static flag that starts on; once disableLogging clears it,
 * every method returns without logging, for the rest of the process.
 */
package com.evtabex.youchatlib.utils;

import android.util.Log;

public class Logger {

    static boolean DEBUG = true;

    public static void d(String tag, String message) {
        if (DEBUG) {
            // Concatenating with an empty string turns a null message into the text "null".
            Log.d(tag, "" + message);
        }
    }

    public static void i(String tag, String message) {
        if (DEBUG) {
            Log.i(tag, "" + message);
        }
    }

    public static void e(String tag, String message) {
        if (DEBUG) {
            Log.e(tag, "" + message);
        }
    }

    public static void e(String tag, String message, Exception e) {
        if (DEBUG) {
            Log.e(tag, "" + message, e);
        }
    }

    public static final void disableLogging() {
        DEBUG = false;
    }

}
