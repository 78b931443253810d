// Stand-in for the old Facebook SDK sample's com.facebook.android.SessionEvents, which
// facebook-android-sdk 3.23.1 does not contain: passes login and logout events on to the
// registered listeners.
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

public class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

	public static synchronized void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static synchronized void addLogoutListener(LogoutListener listener) {
		sLogoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener l : copy(sAuthListeners)) {
			l.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener l : copy(sAuthListeners)) {
			l.onAuthFail(error);
		}
	}

	private static synchronized <T> List<T> copy(List<T> list) {
		return new ArrayList<T>(list);
	}
}
