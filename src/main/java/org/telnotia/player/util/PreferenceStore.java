/*
 * Reads and writes values in the app's default SharedPreferences. Single ints, longs and booleans
 * are written with a synchronous commit, falling back to apply on failure. Float and string arrays
 * are stored as JSON array text under one key, written through an editor the caller supplies and
 * read back by parsing that text.
 */
package org.telnotia.player.util;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import org.telnotia.player.DMApplication;
import org.json.JSONArray;
import org.json.JSONException;

public class PreferenceStore {
    /**
     * Created when the class is first loaded, so DMApplication must already have its context by
     * then.
     */
    public final static SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(DMApplication.getAppContext());


    public static void saveInt(String key, int value) {
        SharedPreferences.Editor editor = PREFS.edit();
        editor.putInt(key, value);
        // commit writes at once and reports success; if it fails, the same edits are handed to
        // apply, which writes in the background.
        if (!editor.commit())
            editor.apply();
    }


    public static void saveLong(String key, long value) {
        SharedPreferences.Editor editor = PREFS.edit();
        editor.putLong(key, value);
        if (!editor.commit())
            editor.apply();
    }

    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = PREFS.edit();
        editor.putBoolean(key, value);
        if (!editor.commit())
            editor.apply();
    }

    /**
     * A null array writes nothing; {1.5f, 2.5f} is stored as "[1.5,2.5]". JSONArray rejects NaN
     * and infinite values with JSONException, which is caught and printed.
     */
    public static void saveFloatArray(SharedPreferences.Editor editor, String key, float[] value) {
        try {
            if (value != null) {
                JSONArray json = new JSONArray();
                for (float v : value)
                    json.put(v);
                editor.putString(key, json.toString());
                AppUtils.commitPreferences(editor);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public static int getInt(String key, int defaults) {
        return PREFS.getInt(key, defaults);

    }

    public static long getLong(String key, long defaults) {
        return PREFS.getLong(key, defaults);

    }

    public static boolean getBoolean(String key, boolean defaults) {
        return PREFS.getBoolean(key, defaults);

    }

    public static void saveStringArray(SharedPreferences.Editor editor, String key, String[] value) {
        try {
            if (value != null) {
                JSONArray json = new JSONArray();
                for (int i = 0; i < value.length; i++) {
                    json.put(value[i]);
                }
                editor.putString(key, json.toString());
                AppUtils.commitPreferences(editor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A missing key gives null. If the text is not a JSON array the result is null; if one element
     * is not a number, the array made so far is returned with 0 in the remaining slots.
     */
    public static float[] loadFloatArray(SharedPreferences pref, String key) {
        float[] value = null;
        String dataset = pref.getString(key, null);
        if (dataset != null) {
            try {
                JSONArray json = new JSONArray(dataset);
                value = new float[json.length()];
                for (int i = 0; i < value.length; i++)
                    value[i] = (float) json.getDouble(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * getString turns non-string elements into text, so a stored number comes back as its string
     * form; a missing key or text that is not a JSON array gives null.
     */
    public static String[] loadStringArray(SharedPreferences pref, String key) {
        String[] value = null;
        String dataset = pref.getString(key, null);
        if (dataset != null) {
            try {
                JSONArray json = new JSONArray(dataset);
                value = new String[json.length()];
                for (int i = 0; i < value.length; i++)
                    value[i] = json.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }


}
