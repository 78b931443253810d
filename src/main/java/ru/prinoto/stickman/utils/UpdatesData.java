package ru.prinoto.stickman.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.StaticContextHolder;

/**
 * Remembers which version ran last and when the app was last updated.
 */
public class UpdatesData {

	private static final String LAST_VERSION = "updates.last_version";
	private static final String LAST_UPDATE_TIME = "updates.last_update_time";

	/**
	 * On the first start of a new version code, stores it together with the current time.
	 */
	public static void recordUpdate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
		int current = EnvUtils.getVersionCode();
		if (prefs.getInt(LAST_VERSION, -1) != current) {
			prefs.edit().putInt(LAST_VERSION, current)
					.putLong(LAST_UPDATE_TIME, System.currentTimeMillis())
					.commit();
		}
	}
}
