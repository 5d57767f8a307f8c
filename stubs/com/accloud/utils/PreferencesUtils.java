/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("accloud", Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static void putLong(Context context, String key, long value) {
		preferences(context).edit().putLong(key, value).commit();
	}
}
