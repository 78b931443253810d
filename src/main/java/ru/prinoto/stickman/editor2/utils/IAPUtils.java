package ru.prinoto.stickman.editor2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lansatro.commons.utils.Market;
import com.lansatro.commons.utils.StaticContextHolder;

/**
 * Purchases made in the Stickman app, for the editor. The editor asks the installed Stickman with a
 * broadcast; Stickman answers with ACTION_IAP_ANSWER carrying the owned item ids in the "iaps"
 * string array extra. Nothing here unlocks anything: purchases are only read.
 */
public class IAPUtils {

	public static final String STICKMAN_PACKAGE = "ru.prinoto.stickman";
	public static final String ACTION_IAP_REQUEST = "ru.prinoto.stickman.iap.request";
	public static final String ACTION_IAP_ANSWER = "ru.prinoto.stickman.iap.answer";

	public enum STICKMAN_STATE {
		/** Stickman is not installed */
		NONE,
		/** installed, but it can't answer the purchases request */
		TOO_OLD,
		FREE,
		PAID
	}

	public static STICKMAN_STATE isStickmanInstalled() {
		Context ctx = StaticContextHolder.mCtx;
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(STICKMAN_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return STICKMAN_STATE.NONE;
		}

		if (pm.queryBroadcastReceivers(makeRequest(), 0).isEmpty()) {
			return STICKMAN_STATE.TOO_OLD;
		}

		return Market.isPaid() ? STICKMAN_STATE.PAID : STICKMAN_STATE.FREE;
	}

	/**
	 * Asks the free Stickman for the items bought in it.
	 */
	public static void sendMigrateIAPRequest() {
		StaticContextHolder.mCtx.sendBroadcast(makeRequest());
	}

	/**
	 * The paid Stickman is asked the same way; it answers with what it owns.
	 */
	public static void migrateFromPaid() {
		sendMigrateIAPRequest();
	}

	private static Intent makeRequest() {
		Intent i = new Intent(ACTION_IAP_REQUEST);
		i.setPackage(STICKMAN_PACKAGE);
		return i;
	}
}
