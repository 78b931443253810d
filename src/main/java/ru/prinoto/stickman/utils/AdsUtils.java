/*
 * Decides whether ads are shown. hideAds is true when Market.isPaid() is true or any purchase is
 * recorded. Interstitials are rate-limited by a timestamp in the default preferences, which
 * onInterstitialShown writes and shouldLoadInterstitial reads.
 */
package ru.prinoto.stickman.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.Market;

import ru.prinoto.stickman.StickmanApp;

public class AdsUtils {
	
	private static final long DEFAULT_PERIOD = 180;
	
	public static boolean hideAds() {
		return Market.isPaid() || DbUtils.isUnlocked(StickmanApp.sInstance, "");
	}
	
	private static final String INTERST_TIMESTAMP = "interstitial";
	
	public static boolean shouldLoadInterstitial() {
		long should = 0;
		if (!DbUtils.isUnlocked(StickmanApp.sInstance, "")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
			long when =  prefs.getLong(INTERST_TIMESTAMP, 0);
			// Elapsed seconds must exceed 180. With no stored timestamp, the default 0 makes the
			// elapsed time huge, so the first check passes.
			if ((System.currentTimeMillis() - when) / 1000 > DEFAULT_PERIOD) {
				should = 1;
			}
		}  
		return should == 1;
	}

	public static void onInterstitialShown(boolean report) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
		prefs.edit().putLong(INTERST_TIMESTAMP, System.currentTimeMillis()).commit();
		if (report) {
			Analytics.event("ad3", "on_interstitial", "");
		}
	}

}
