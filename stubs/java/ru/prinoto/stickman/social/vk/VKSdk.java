// Stand-in for the VK SDK's VKSdk (the app bundles the VK SDK under its own package; the SDK is
// not available here). It is a plain sign-in stand-in: it has no VK login page and no network
// client, so authorization is always denied, no token is ever received and no session can be
// woken up.
package ru.prinoto.stickman.social.vk;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import ru.prinoto.stickman.social.vk.api.VKError;

public class VKSdk {
	/** The app's VK application id. */
	public static final String ID = "YOUR_VK_APP_ID";

	private static VKSdkListener sListener;
	private static String sAppId;
	private static VKAccessToken sAccessToken;

	public static void initialize(VKSdkListener listener, String appId) {
		sListener = listener;
		sAppId = appId;
	}

	/**
	 * True when a session token is at hand. Only a completed login gives one, and logins never
	 * complete here.
	 */
	public static boolean wakeUpSession() {
		return sAccessToken != null;
	}

	public static VKAccessToken getAccessToken() {
		return sAccessToken;
	}

	public static void authorize(String[] scope) {
		authorize(scope, false, false, null);
	}

	/**
	 * Without a VK login page the request is refused: the listener gets onAccessDenied, on the
	 * main thread.
	 */
	public static void authorize(String[] scope, boolean revoke, boolean forceOAuth, Fragment fragment) {
		final VKSdkListener listener = sListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAccessDenied(new VKError(VKError.VK_AUTHORIZATION_FAILED,
							"VK sign-in is not available"));
				}
			}
		});
	}
}
