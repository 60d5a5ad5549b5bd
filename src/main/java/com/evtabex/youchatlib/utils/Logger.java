package com.evtabex.youchatlib.utils;

import android.util.Log;

public class Logger {

    static boolean DEBUG = true;

    public static void d(String LOG_TAG, String message) {
        if (DEBUG) {
            // Concatenating with an empty string turns a null message into the text "null".
            Log.d(LOG_TAG, "" + message);
        }
    }

    public static void i(String LOG_TAG, String message) {
        if (DEBUG) {
            Log.i(LOG_TAG, "" + message);
        }
    }

    public static void e(String LOG_TAG, String message) {
        if (DEBUG) {
            Log.e(LOG_TAG, "" + message);
        }
    }

    public static void e(String LOG_TAG, String message, Exception e) {
        if (DEBUG) {
            Log.e(LOG_TAG, "" + message, e);
        }
    }

    /**
     * Silences every method here; nothing in this class turns logging back on.
     */
    public static final void disableLogging() {
        DEBUG = false;
    }

}
