package com.evravel.sabyan.mp3.offline;

import android.util.Log;

/**
 * STAND-IN for the analytics SDK's event logging. Events are written to the log only; nothing
 * is kept or sent.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
