package com.lansatro.commons.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The user's country as a lowercase ISO code, taken from the device: the mobile network, then the
 * SIM, then the locale. Nothing is asked of the network.
 */
public class CountryPolicy {

	public interface ICountry {
		void onCountryDetermined(String country);
		void onCountryFailed();
	}

	private static String sCountry;

	/**
	 * Works out the country on a background thread and reports on the main thread.
	 */
	public static void getCountryAsync(final ICountry callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String country = getCountry();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(country)) {
							callback.onCountryFailed();
						} else {
							callback.onCountryDetermined(country);
						}
					}
				});
			}
		}).start();
	}

	public static boolean isRu() {
		return "ru".equals(getCountry());
	}

	/**
	 * Empty when no source gives a country.
	 */
	private static synchronized String getCountry() {
		if (!TextUtils.isEmpty(sCountry)) {
			return sCountry;
		}
		String country = null;
		TelephonyManager tm = (TelephonyManager) StaticContextHolder.mCtx
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			country = tm.getNetworkCountryIso();
			if (TextUtils.isEmpty(country)) {
				country = tm.getSimCountryIso();
			}
		}
		if (TextUtils.isEmpty(country)) {
			country = StaticContextHolder.mCtx.getResources().getConfiguration().locale.getCountry();
		}
		sCountry = country == null ? "" : country.toLowerCase(Locale.US);
		return sCountry;
	}
}
