package ru.prinoto.stickman.editor2.skeleton;

/**
 * The editor's name for the app's geometry helpers (ru.prinoto.stickman.utils.MathUtils).
 */
public class MathUtils {

	public static float getLength(float x1, float y1, float x2, float y2) {
		return ru.prinoto.stickman.utils.MathUtils.getLength(x1, y1, x2, y2);
	}
}
