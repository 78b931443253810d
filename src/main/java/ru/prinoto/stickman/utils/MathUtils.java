package ru.prinoto.stickman.utils;

/**
 * Plane geometry on scene coordinates.
 */
public class MathUtils {

	/**
	 * Direction from (x1, y1) to (x2, y2) in radians, from -PI to PI; 0 points along +x.
	 */
	public static double getAngle(float x1, float y1, float x2, float y2) {
		return Math.atan2(y2 - y1, x2 - x1);
	}

	public static float getLength(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}
}
