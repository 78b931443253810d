/*
 * Rotates the vector (100, 100) by 30 degrees around the origin and logs the mapped coordinates.
 */
package ru.prinoto.stickman.test;

import android.graphics.Matrix;
import android.util.Log;

public class MathTest {

	public static void test(){
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.setRotate(30f,0,0);
	    float[] points = { 100, 100 };
	    matrix.mapVectors(points);
	    Log.d("!!!", points[0] + " " + points[1]);
	}
}
