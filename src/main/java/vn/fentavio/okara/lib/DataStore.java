/*
 * Wraps the app's private SharedPreferences file, named by
 * SharedPreferencesUtils.KEY_APP_SHARPREFS, behind a static instance. init must run before
 * getInstance, which returns null until then. Readers fall back to a default, and savers return an
 * editor that the caller must commit or apply before anything is written.
 */
package vn.fentavio.okara.lib;

import android.content.Context;
import android.content.SharedPreferences;

import vn.fentavio.okara.utils.SharedPreferencesUtils;

/**
 * Key-value store of the app, kept in the preferences file of SharedPreferencesUtils. Savers
 * return the editor, which the caller commits.
 */
public class DataStore {
    private static DataStore mInstance;
    private final SharedPreferences mPreferences;

    private DataStore(Context context) {
        mPreferences = context.getSharedPreferences(SharedPreferencesUtils.KEY_APP_SHARPREFS, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        mInstance = new DataStore(context);
    }

    public static DataStore getInstance() {
        return mInstance;
    }

    /**
     * A missing key gives null here.
     */
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    public String getString(String key, String def) {
        return mPreferences.getString(key, def);
    }

    public int getInt(String key, int def) {
        return mPreferences.getInt(key, def);
    }

    /**
     * Each call opens a separate editor from edit(), so two saves made by separate calls need a
     * commit on each returned editor.
     */
    public SharedPreferences.Editor saveString(String key, String value) {
        return mPreferences.edit().putString(key, value);
    }

    public SharedPreferences.Editor saveInt(String key, int value) {
        return mPreferences.edit().putInt(key, value);
    }
}
