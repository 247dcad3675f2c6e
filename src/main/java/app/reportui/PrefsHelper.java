/*
 * Process-wide wrapper around the app's default shared preferences, with typed getters and
 * setters. Each put opens a fresh editor and calls apply. The change is visible at once to later
 * reads in this process, while the disk write happens in the background.
 */
package app.reportui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static PrefsHelper instance;
    private SharedPreferences prefs;
    /**
     * Holds only the most recent editor, which each put replaces and never reuses.
     */
    private SharedPreferences.Editor editor;

    private PrefsHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * synchronized so two first callers cannot create two helpers.
     */
    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    @SuppressLint("CommitPrefEdits")
    public void putBoolean(String key, boolean value) {
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void clear() {
        // Removes every entry in the default preferences file, including entries written without
        // this helper.
        prefs.edit().clear().apply();
    }

    public int getInt(String key) {
        // A key that was never written reads as 1, here and in getLong, so a stored 1 cannot be
        // told apart from an unset key.
        return prefs.getInt(key, 1);
    }

    @SuppressLint("CommitPrefEdits")
    public void putInt(String key, int value) {
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 1);
    }

    @SuppressLint("CommitPrefEdits")
    public void putLong(String key, long value) {
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public String getString(String key) {
        // A missing key reads as an empty string, not null.
        return prefs.getString(key, "");
    }

    @SuppressLint("CommitPrefEdits")
    public void putString(String key, String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
