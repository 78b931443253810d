package com.lansatro.commons.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Analytics wrapper. This build sends nothing anywhere: sessions, screens and events are written
 * to the log only, so every call is safe offline.
 */
public class Analytics {

	private static final String TAG = "Analytics";

	public static void initTracker() {
		Log.d(TAG, "tracker ready");
	}

	public static void startSession(Activity act) {
		Log.d(TAG, "session start: " + act.getClass().getSimpleName());
	}

	public static void endSession(Activity act) {
		Log.d(TAG, "session end: " + act.getClass().getSimpleName());
	}

	public static void screenView(String screen) {
		Log.d(TAG, "screen: " + screen);
	}

	public static void event(String category, String action, String label) {
		Log.d(TAG, "event: " + category + " / " + action + " / " + label);
	}
}
