/*
 * Stores and reads string and int values by key in the private preferences file "FM". Each call
 * opens that file by name. Writes commit synchronously, so a read straight after a write sees the
 * new value.
 */
package vn.fentavio.okara.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Contains utility functions which relate to SharedPreference.
 */
public class PreferenceUtil {

	public static void setValue(Context ctx, String key, String val) {
		// Only this setter returns silently for a null Context; the other methods use ctx
		// directly.
		if (ctx == null)
			return;

		// The "FM" file is separate from the SharedPreferencesUtils store.
		SharedPreferences sp = ctx.getSharedPreferences(
				"FM", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, val);
		editor.commit();
	}

	public static void setValue(Context ctx, String key, int val) {
		SharedPreferences sp = ctx.getSharedPreferences(
				"FM", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	/**
	 * Returns delVal when the key is absent. A key written with the String setter makes getInt
	 * throw ClassCastException.
	 */
	public static int getValue(Context ctx, String key, int delVal) {
		SharedPreferences sp = ctx.getSharedPreferences(
				"FM", Context.MODE_PRIVATE);
		return sp.getInt(key, delVal);
	}

	public static String getValue(Context ctx, String key, String delVal) {
		SharedPreferences sp = ctx.getSharedPreferences(
				"FM", Context.MODE_PRIVATE);
		return sp.getString(key, delVal);
	}

	public static void removeValue(Context ctx, String key) {
		SharedPreferences sp = ctx.getSharedPreferences(
				"FM", Context.MODE_PRIVATE);
		// The removal is committed synchronously, and later reads then return the caller's
		// default.
		sp.edit().remove(key).commit();
	}

}
