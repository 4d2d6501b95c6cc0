/*
 * Provides typed save and get pairs for String, boolean, long and int over one private preferences
 * file named by KEY_APP_SHARPREFS, separate from PreferenceUtil's "FM" file. Each save commits
 * synchronously before returning. Each getter returns the caller's default when the key is absent.
 */
package vn.fentavio.okara.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	/**
	 * This is the name of the preferences file itself, so changing it leaves previously saved
	 * settings unreachable through these methods.
	 */
	public static final String KEY_APP_SHARPREFS = "key_app_sharprefs";

	/**
	 * The boolean result of commit is ignored, so a failed disk write goes unnoticed by callers.
	 */
	public static void saveSetting(Context mContext, String mKey, String mValue) {
		SharedPreferences settings = mContext.getSharedPreferences(
				KEY_APP_SHARPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(mKey, mValue);
		editor.commit();

	}

	public static String getSetting(Context mContext, String mKey,
			String mDefValue) {
		SharedPreferences settings = mContext.getSharedPreferences(
				KEY_APP_SHARPREFS, Context.MODE_PRIVATE);
		return settings.getString(mKey, mDefValue);
	}

	public static void saveBooleanSetting(Context mContext, String pKey,
			boolean pValue) {
		SharedPreferences settings = mContext.getSharedPreferences(
				KEY_APP_SHARPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(pKey, pValue);
		editor.commit();
	}

	/**
	 * Reading a key through a getter of a different type throws ClassCastException instead of
	 * returning the default.
	 */
	public static boolean getBooleanSetting(Context mContext, String pKey,
			boolean mDefaultValue) {
		SharedPreferences settings = mContext.getSharedPreferences(
				KEY_APP_SHARPREFS, Context.MODE_PRIVATE);
		return settings.getBoolean(pKey, mDefaultValue);
	}

	public static void saveLongSetting(Context mContext, String pKey,
			long pValue) {
		SharedPreferences settings = mContext.getSharedPreferences(
				KEY_APP_SHARPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(pKey, pValue);
		editor.commit();
	}

	/**
	 * An int stored by saveIntSetting is not widened here; reading that key with getLongSetting
	 * throws ClassCastException.
	 */
	public static long getLongSetting(Context mContext, String pKey,
			long mDefaultValue) {
		SharedPreferences settings = mContext.getSharedPreferences(
				KEY_APP_SHARPREFS, Context.MODE_PRIVATE);
		return settings.getLong(pKey, mDefaultValue);
	}

	public static void saveIntSetting(Context mContext, String pKey, int pValue) {
		SharedPreferences settings = mContext.getSharedPreferences(
				KEY_APP_SHARPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(pKey, pValue);
		editor.commit();
	}

	public static int getIntSetting(Context mContext, String pKey,
			int mDefaultValue) {
		SharedPreferences settings = mContext.getSharedPreferences(
				KEY_APP_SHARPREFS, Context.MODE_PRIVATE);
		return settings.getInt(pKey, mDefaultValue);
	}
}
