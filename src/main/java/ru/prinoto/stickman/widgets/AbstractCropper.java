package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Base of the croppers: two-finger pinch scales and twist rotates the picture, and both are
 * reported to the OnTransformListener so the host can follow them (e.g. with seek bars).
 */
public abstract class AbstractCropper extends ImageView {

	public interface OnTransformListener {
		void onScale(float newScale);

		/** @param newRotate angle in degrees */
		void onRotate(float newRotate);
	}

	private OnTransformListener mTransformListener;

	private float mStartDist;
	private float mStartAngle;
	private float mStartScale;
	private float mStartRotate;
	protected float mCropperScale = 1f;
	protected float mCropperRotate = 0f;
	/** Set once a second finger went down; the rest of that gesture is used up here. */
	private boolean mTwoFingerGesture;

	public AbstractCropper(Context context) {
		super(context);
	}

	public AbstractCropper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTransformListener(OnTransformListener listener) {
		mTransformListener = listener;
	}

	public abstract void scale(float scale);

	/** Croppers that cannot turn the picture ignore this. */
	public void rotate(int degrees) {
	}

	/**
	 * @return the same angle in radians within [-PI, PI)
	 */
	public double normalizeAngle(double rads) {
		double twoPi = 2 * Math.PI;
		rads = rads % twoPi;
		if (rads >= Math.PI) {
			rads -= twoPi;
		} else if (rads < -Math.PI) {
			rads += twoPi;
		}
		return rads;
	}

	/**
	 * Subclasses call this first in onTouchEvent.
	 * @return true for the events of a gesture that had two fingers down; such events are used up
	 *         here
	 */
	protected boolean handleTwoFingers(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mTwoFingerGesture = false;
		}
		if (event.getPointerCount() < 2) {
			return mTwoFingerGesture;
		}
		mTwoFingerGesture = true;
		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));

		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			mStartDist = dist;
			mStartAngle = angle;
			mStartScale = mCropperScale;
			mStartRotate = mCropperRotate;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mStartDist > 0) {
			mCropperScale = mStartScale * dist / mStartDist;
			mCropperRotate = mStartRotate + angle - mStartAngle;
			scale(mCropperScale);
			rotate((int) mCropperRotate);
			if (mTransformListener != null) {
				mTransformListener.onScale(mCropperScale);
				mTransformListener.onRotate(mCropperRotate);
			}
		}
		return true;
	}
}
