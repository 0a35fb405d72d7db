/*
 * Reads and writes typed values in one private SharedPreferences file named by Config.PACKAGE_ID,
 * fetched anew on each call through the Application instance. Getters return defValue for absent
 * keys, and each save or delete commits its own edit.
 */
package com.belvilor.android.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;

/**
 * The app's SharedPreferences.
 */
public class PrefsUtil {

	private static SharedPreferences getPrefs() {
		return Application.getInstance().getSharedPreferences(Config.PACKAGE_ID, Context.MODE_PRIVATE);
	}

	/**
	 * A key stored with another type makes the typed getter throw ClassCastException, so read a
	 * value with the same type it was saved as.
	 */
	public static boolean getBooleanPrefs(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static int getIntPrefs(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public static long getLongPrefs(String key, long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	public static String getStringPrefs(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	/**
	 * commit() writes before returning, and its success flag is dropped.
	 */
	public static void saveBooleanPrefs(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).commit();
	}

	public static void saveIntPrefs(String key, int value) {
		getPrefs().edit().putInt(key, value).commit();
	}

	public static void saveLongPrefs(String key, long value) {
		getPrefs().edit().putLong(key, value).commit();
	}

	public static void saveStringPrefs(String key, String value) {
		getPrefs().edit().putString(key, value).commit();
	}

	public static void delete(String key) {
		getPrefs().edit().remove(key).commit();
	}
}
