package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.RectF;

/**
 * The rectangle around a curve. update() measures it again after the curve has changed.
 */
public class BoundingBox {

	private BezierCurve mCurve;
	private RectF mRect = new RectF();

	public BoundingBox(BezierCurve curve) {
		mCurve = curve;
	}

	public RectF update() {
		mCurve.getPath().computeBounds(mRect, true);
		return mRect;
	}

	/**
	 * Width of the last measured box, rounded up to whole pixels.
	 */
	public int getWidth() {
		return (int) Math.ceil(mRect.width());
	}

	public int getHeight() {
		return (int) Math.ceil(mRect.height());
	}
}
