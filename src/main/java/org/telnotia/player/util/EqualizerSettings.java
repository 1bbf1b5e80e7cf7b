package org.telnotia.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The equalizer's on/off state and the index of the chosen preset, kept in the default shared
 * preferences next to the "equalizer_values" bands that EqualizerFragment stores.
 */
public class EqualizerSettings {
    private static final String KEY_ENABLED = "equalizer_enabled";
    private static final String KEY_PRESET = "equalizer_preset";

    public static boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_ENABLED, enabled);
        editor.apply();
    }

    public static int getPreset(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PRESET, 0);
    }

    public static void setPreset(Context context, int preset) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(KEY_PRESET, preset);
        editor.apply();
    }
}
