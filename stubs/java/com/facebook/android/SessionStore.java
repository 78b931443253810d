// Stand-in for the old Facebook SDK sample's com.facebook.android.SessionStore, which
// facebook-android-sdk 3.23.1 does not contain: keeps the Facebook access token and its expiry
// in private preferences between launches.
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static void save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		editor.commit();
	}

	public static void restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(TOKEN, null);
		if (token != null) {
			session.setAccessToken(token);
			session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		}
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
