package com.weldenix.activity.util;

import android.util.Log;

/**
 * Debug logging for development builds only: with ENABLED false, as in a release, nothing is
 * logged, so response bodies and session data never reach the log.
 */
public class DevLogger {

    private static final boolean ENABLED = false;

    public static void d(String tag, String msg) {
        if (ENABLED) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
