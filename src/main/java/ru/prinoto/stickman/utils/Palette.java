package ru.prinoto.stickman.utils;

import android.graphics.Color;

public class Palette {

	/**
	 * Pale tint of the app's orange, for secondary labels.
	 */
	public static final int MAJOR_COLOR_PALE = Color.parseColor("#ffb980");
}
