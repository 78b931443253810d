package com.lansatro.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Small helpers over the default shared preferences, the same file the settings screen uses.
 * "Cancelled" keys are one-off hints or prompts the user has already dealt with.
 */
public class PrefUtils {

	private static final String CANCELLED_SUFFIX = ".cancelled";
	private static final String COUNTER_SUFFIX = ".counter";
	private static final String FIRST_INSTALLED_VERSION = "first_installed_version";

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
	}

	public static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public static void writeBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public static void writeString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static void cancel(String key) {
		prefs().edit().putBoolean(key + CANCELLED_SUFFIX, true).commit();
	}

	public static boolean isCancelled(String key) {
		return prefs().getBoolean(key + CANCELLED_SUFFIX, false);
	}

	/**
	 * Adds one to the counter of the key and returns the new value, so the first call gives 1.
	 */
	public static int increment(String key) {
		int value = prefs().getInt(key + COUNTER_SUFFIX, 0) + 1;
		prefs().edit().putInt(key + COUNTER_SUFFIX, value).commit();
		return value;
	}

	/**
	 * Stores the version code the first time it runs; later calls keep the stored one.
	 */
	public static void recordFirstInstalledVersion() {
		SharedPreferences p = prefs();
		if (p.contains(FIRST_INSTALLED_VERSION)) {
			return;
		}
		Context ctx = StaticContextHolder.mCtx;
		int code = 0;
		try {
			code = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		p.edit().putInt(FIRST_INSTALLED_VERSION, code).commit();
	}
}
