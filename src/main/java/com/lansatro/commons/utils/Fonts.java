package com.lansatro.commons.utils;

import android.graphics.Typeface;

/**
 * Typefaces loaded once by the application from assets/fonts.
 */
public class Fonts {

	public static Typeface sRobotoTypeface;
	public static Typeface sRobotoBoldTypeface;
	public static Typeface sSurvivantTypeface;

	/**
	 * The bold (medium) or the light Roboto face. Null until the application has loaded them.
	 */
	public static Typeface getTypeface(boolean bold) {
		return bold ? sRobotoBoldTypeface : sRobotoTypeface;
	}
}
