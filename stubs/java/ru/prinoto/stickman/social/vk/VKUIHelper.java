// Stand-in for the VK SDK's VKUIHelper (the app bundles the VK SDK under its own package; the
// SDK is not available here): remembers the activity the VK dialogs are shown over.
package ru.prinoto.stickman.social.vk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
	private static Activity sTopActivity;

	public static void onCreate(Activity activity) {
		sTopActivity = activity;
	}

	public static Activity getTopActivity() {
		return sTopActivity;
	}

	/**
	 * The stand-in starts no VK login activity, so there is no login result to take in; it only
	 * notes the activity that received the result as the current one.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		sTopActivity = activity;
	}
}
