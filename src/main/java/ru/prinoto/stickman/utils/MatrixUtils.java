package ru.prinoto.stickman.utils;

import android.graphics.Matrix;

import ru.prinoto.stickman.units.UPoint;

public class MatrixUtils {

	/**
	 * The scale the matrix applies to lengths, whatever its rotation: the length of the mapped
	 * unit x vector. 2 for a 2x zoom, also when rotated.
	 */
	public static float getMatrixMultiplier(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
	}

	/**
	 * Maps the point through the matrix in place.
	 */
	public static void translatePoint(Matrix m, UPoint p) {
		float[] pts = new float[] {p.x, p.y};
		m.mapPoints(pts);
		p.x = pts[0];
		p.y = pts[1];
	}
}
