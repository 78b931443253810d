package ru.prinoto.stickman.editor2.commands;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * A drawing step that consists of one closed Bezier curve.
 */
public class BezierCommand {

	public BezierCurve mCurve;

	public BezierCommand(BezierCurve curve) {
		mCurve = curve;
	}

	/**
	 * True when the curve encloses nothing: no points, or a box less than a pixel wide or high.
	 */
	public boolean isTrivial() {
		if (mCurve.mPoints.isEmpty()) {
			return true;
		}
		RectF bb = mCurve.getBb().update();
		return bb.width() < 1 || bb.height() < 1;
	}

	public void draw(Canvas canvas, Paint paint) {
		canvas.drawPath(mCurve.getPath(), paint);
	}
}
