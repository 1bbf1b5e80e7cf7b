/*
 * Logs click events to an analytics EventLogger and, the first time each category and action pair
 * is seen, also logs a one-off "User" event. prefs remembers which pairs were logged, so init must
 * run before trackEvent.
 */
package org.telnotia.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.telnotia.player.DMApplication;

public class UsageTracker {
    private static SharedPreferences prefs;

    public static void init() {
        prefs = DMApplication.getAppContext().getSharedPreferences(UsageTracker.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static void trackEvent(String category, String action) {
        String label = null;

        // Below Gingerbread MR1, nothing is logged or recorded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) return;

        Map<String, String> dimensions = new HashMap<String, String>();
        label = action + "_Click";
        dimensions.put(category, label);
        com.analytics.tracker.EventLogger.logEvent("FreeVideoPlayer_Click", dimensions);

        String statusKey = category + action;
        boolean userLogged = prefs.getBoolean(statusKey, false);
        if (!userLogged) {
            label = action + "_User";
            // commit writes synchronously, so the flag is stored before the first-use event is
            // sent.
            prefs.edit().putBoolean(statusKey, true).commit();
            dimensions = new HashMap<String, String>();
            dimensions.put(category, label);
            com.analytics.tracker.EventLogger.logEvent("FreeVideoPlayer_User", dimensions);
        }
    }
}
