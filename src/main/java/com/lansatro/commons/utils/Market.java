package com.lansatro.commons.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Which store build this is, and the intent that leads to buying. This is the free Google Play
 * build: purchases are in-app and are checked through the purchase database, never here.
 */
public class Market {

	/**
	 * Extra naming the item the user wants to buy; empty means the full version.
	 */
	private static final String EXTRA_ITEM = "item";

	private static final boolean PAID_BUILD = false;
	private static final boolean GPLAY_BUILD = true;

	public static boolean isPaid() {
		return PAID_BUILD;
	}

	public static boolean isGplay() {
		return GPLAY_BUILD;
	}

	/**
	 * The app's store page (market://, or the play.google.com page when no store app can open
	 * it), carrying the item name.
	 */
	public static Intent startBuyActivity(String item) {
		Context ctx = StaticContextHolder.mCtx;
		String pkg = ctx.getPackageName();
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		if (i.resolveActivity(ctx.getPackageManager()) == null) {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
		}
		i.putExtra(EXTRA_ITEM, item);
		return i;
	}
}
