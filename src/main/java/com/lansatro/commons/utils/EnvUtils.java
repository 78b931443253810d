package com.lansatro.commons.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Vibrator;

/**
 * Device and environment checks. The storage, dialog and app-info helpers are in
 * ru.prinoto.stickman.utils.EnvUtils.
 */
public class EnvUtils {

	/**
	 * Companion apps offered from the landing screen and the ad dialogs.
	 */
	private static final String RIGID_PACKAGE = "com.lansatro.rigid";
	private static final String PODZALIVKA_PACKAGE = "com.lansatro.podzalivka";

	public static int getVersionCode() {
		Context ctx = StaticContextHolder.mCtx;
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static boolean hasVibrator() {
		Vibrator v = (Vibrator) StaticContextHolder.mCtx.getSystemService(Context.VIBRATOR_SERVICE);
		return v != null && v.hasVibrator();
	}

	/**
	 * Large and extra-large screens count as tablets.
	 */
	public static boolean isTablet() {
		int size = StaticContextHolder.mCtx.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isLandscape() {
		return StaticContextHolder.mCtx.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isLandPhone() {
		return !isTablet() && isLandscape();
	}

	public static boolean isPortPhone() {
		return !isTablet() && !isLandscape();
	}

	public static boolean isRigidInstalled() {
		try {
			StaticContextHolder.mCtx.getPackageManager().getPackageInfo(RIGID_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void installRigid(Activity act) {
		openStorePage(act, RIGID_PACKAGE);
	}

	public static void installPodzalivka(Activity act) {
		openStorePage(act, PODZALIVKA_PACKAGE);
	}

	/**
	 * Lets the media store pick up a new file, so galleries and players list it.
	 */
	public static void mediascan(String path) {
		MediaScannerConnection.scanFile(StaticContextHolder.mCtx, new String[] {path}, null, null);
	}

	/**
	 * The store app's page, or the web page when no store app is installed.
	 */
	private static void openStorePage(Activity act, String pkg) {
		try {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (ActivityNotFoundException e) {
			act.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
		}
	}
}
