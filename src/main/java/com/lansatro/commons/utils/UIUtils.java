package com.lansatro.commons.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

/**
 * Window and widget helpers shared by the screens.
 */
public class UIUtils {

	/**
	 * Alpha of a disabled button, so it looks greyed out.
	 */
	private static final float DISABLED_ALPHA = 0.4f;

	/**
	 * Call before setContentView: drops the title bar and applies the "orientation" setting
	 * ("portrait" or "landscape"; anything else leaves the orientation free).
	 */
	public static void basicWindowSetup(Activity act) {
		act.requestWindowFeature(Window.FEATURE_NO_TITLE);
		String orientation = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx)
				.getString("orientation", "portrait");
		if ("portrait".equals(orientation)) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if ("landscape".equals(orientation)) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Hides the status and navigation bars while the window has focus (immersive mode, API 19
	 * and up).
	 */
	public static void makeFullScreen(boolean hasFocus, Activity act) {
		if (!hasFocus || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		act.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void setButtonEnabled(View v, boolean enabled) {
		v.setEnabled(enabled);
		v.setAlpha(enabled ? 1f : DISABLED_ALPHA);
	}
}
