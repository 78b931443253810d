package com.lansatro.commons.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen metrics. initialize is called by the application and again by activities in onCreate,
 * so the width and height follow the current orientation.
 */
public class ScrProps {

	public static DisplayMetrics sMetrics;
	public static int screenWidth;
	public static int screenHeight;

	public static void initialize(Context ctx) {
		sMetrics = ctx.getResources().getDisplayMetrics();
		screenWidth = sMetrics.widthPixels;
		screenHeight = sMetrics.heightPixels;
	}

	/**
	 * Whole part of the density, at least 1: 1 on mdpi and hdpi, 2 on xhdpi, 3 on xxhdpi. Screen
	 * pixels divided by it give the full-screen scene size.
	 */
	public static int getMultiplier() {
		return Math.max(1, (int) sMetrics.density);
	}

	/**
	 * Converts dp to pixels, e.g. 10 gives 20 on an xhdpi screen.
	 */
	public static int scale(float dp) {
		return (int) (dp * sMetrics.density + 0.5f);
	}

	public static int minDim() {
		return Math.min(screenWidth, screenHeight);
	}
}
