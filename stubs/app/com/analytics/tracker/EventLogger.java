/*
 * Stand-in for the analytics SDK's event logger, because that SDK cannot be had in this build.
 * Each event is written to the log instead of being sent anywhere.
 */
package com.analytics.tracker;

import android.util.Log;

import java.util.Map;

public final class EventLogger {
    private static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void logEvent(String event, Map<String, String> dimensions) {
        Log.i(TAG, event + " " + dimensions);
    }
}
