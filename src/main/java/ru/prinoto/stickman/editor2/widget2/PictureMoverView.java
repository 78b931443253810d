package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.prinoto.stickman.background.PictureMove;

/**
 * Shows a picture that the user moves with one finger and scales and rotates with two. The
 * transform is kept both as mMove (scale, rotation, translation) and as mMatrix, and is reported
 * to the listener while the gesture runs. When a gesture ends, commit() is called, then onFinish.
 * <p>
 * The picture lives in its own coordinates: a view point is (p - offset) / mDefaultMultiplier.
 */
public class PictureMoverView extends View {

	public interface OnTransformListener {
		void onStart();
		void onMove(float[] move);
		void onScale(float scale);
		void onRotate(float angleDegrees);
		void onFinish(PictureMove move);
	}

	public Bitmap mImage;
	public Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * The current transform of the picture, in picture coordinates.
	 */
	public PictureMove mMove = new PictureMove();
	/**
	 * The same transform as mMove, as a matrix.
	 */
	public Matrix mMatrix = new Matrix();

	public float mDefaultMultiplier = 1f;
	public float mConstantXOffset = 0;
	public float mConstantYOffset = 0;

	private OnTransformListener mListener;
	private boolean mCenterPending;

	// focus, distance and angle of the pointers at the last touch event
	private float[] mLastFocus = new float[2];
	private float mLastDist;
	private float mLastAngle;
	private Matrix mDelta = new Matrix();

	public PictureMoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTransformListener(OnTransformListener listener) {
		mListener = listener;
	}

	/**
	 * Shows a new picture centred in the view, with no move applied.
	 */
	public void setImageBitmap(Bitmap bm) {
		mImage = bm;
		reset();
		mCenterPending = bm != null;
		center();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		center();
	}

	/**
	 * Centres a newly set picture, as soon as the view has a size.
	 */
	private void center() {
		if (!mCenterPending || mImage == null || getWidth() == 0) {
			return;
		}
		mCenterPending = false;
		float[] center = toPicture(getWidth() / 2f, getHeight() / 2f);
		mMove.translate[0] = center[0] - mImage.getWidth() / 2f;
		mMove.translate[1] = center[1] - mImage.getHeight() / 2f;
		mMove.applyToMatrix(mMatrix);
		invalidate();
	}

	/**
	 * Drops the current move.
	 */
	public void reset() {
		mMove.reset();
		mMatrix.reset();
		invalidate();
	}

	/**
	 * Takes over the given move, for example the stored one of another frame.
	 */
	public void updateMatrix(PictureMove move) {
		mMove.set(move);
		mMove.applyToMatrix(mMatrix);
	}

	/**
	 * Called when a gesture ends, before the listener's onFinish. Subclasses store the move here.
	 */
	public void commit() {
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mImage == null) {
			return;
		}
		canvas.save();
		canvas.translate(mConstantXOffset, mConstantYOffset);
		canvas.scale(mDefaultMultiplier, mDefaultMultiplier);
		canvas.drawBitmap(mImage, mMatrix, mImagePaint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			remember(event, -1);
			if (mListener != null) {
				mListener.onStart();
			}
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			remember(event, -1);
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// the lifted pointer no longer counts, so the gesture goes on from the others
			remember(event, event.getActionIndex());
			return true;
		case MotionEvent.ACTION_MOVE:
			transform(event);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			commit();
			if (mListener != null) {
				mListener.onFinish(mMove);
			}
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Applies the change since the last event: the focus of the fingers moves the picture, and
	 * with two fingers their distance scales it and their angle rotates it about the focus.
	 */
	private void transform(MotionEvent event) {
		float[] focus = new float[2];
		focus(event, -1, focus);
		float[] from = toPicture(mLastFocus[0], mLastFocus[1]);
		float[] to = toPicture(focus[0], focus[1]);

		float scale = 1f;
		float angle = 0;
		if (event.getPointerCount() > 1) {
			float dist = distance(event);
			if (mLastDist > 0 && dist > 0) {
				scale = dist / mLastDist;
			}
			float now = angle(event);
			angle = now - mLastAngle;
			// crossing the +-180 line is a small turn, not almost a full one
			if (angle > 180) {
				angle -= 360;
			} else if (angle < -180) {
				angle += 360;
			}
			mLastDist = dist;
			mLastAngle = now;
		}
		mLastFocus = focus;

		// new move = T(to) * R(angle) * S(scale) * T(-from) * old move
		mDelta.setTranslate(-from[0], -from[1]);
		mDelta.postScale(scale, scale);
		mDelta.postRotate(angle);
		mDelta.postTranslate(to[0], to[1]);
		mMatrix.postConcat(mDelta);

		float[] t = new float[] {mMove.translate[0], mMove.translate[1]};
		mDelta.mapPoints(t);
		mMove.translate[0] = t[0];
		mMove.translate[1] = t[1];
		mMove.scale *= scale;
		mMove.rotate += angle;

		if (mListener != null) {
			mListener.onMove(mMove.translate);
			if (angle != 0 || scale != 1f) {
				mListener.onScale(mMove.scale);
				mListener.onRotate(mMove.rotate);
			}
		}
		invalidate();
	}

	private void remember(MotionEvent event, int skipIndex) {
		focus(event, skipIndex, mLastFocus);
		mLastDist = 0;
		mLastAngle = 0;
		if (event.getPointerCount() - (skipIndex < 0 ? 0 : 1) > 1) {
			int[] ids = twoPointers(event, skipIndex);
			mLastDist = distance(event, ids[0], ids[1]);
			mLastAngle = angle(event, ids[0], ids[1]);
		}
	}

	private static void focus(MotionEvent event, int skipIndex, float[] out) {
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); ++i) {
			if (i == skipIndex) {
				continue;
			}
			x += event.getX(i);
			y += event.getY(i);
			++n;
		}
		out[0] = x / n;
		out[1] = y / n;
	}

	private static int[] twoPointers(MotionEvent event, int skipIndex) {
		int[] ids = new int[2];
		int n = 0;
		for (int i = 0; i < event.getPointerCount() && n < 2; ++i) {
			if (i != skipIndex) {
				ids[n++] = i;
			}
		}
		return ids;
	}

	private static float distance(MotionEvent event) {
		return distance(event, 0, 1);
	}

	private static float distance(MotionEvent event, int i, int j) {
		return (float) Math.hypot(event.getX(j) - event.getX(i), event.getY(j) - event.getY(i));
	}

	private static float angle(MotionEvent event) {
		return angle(event, 0, 1);
	}

	private static float angle(MotionEvent event, int i, int j) {
		return (float) Math.toDegrees(Math.atan2(event.getY(j) - event.getY(i), event.getX(j) - event.getX(i)));
	}

	private float[] toPicture(float x, float y) {
		return new float[] {(x - mConstantXOffset) / mDefaultMultiplier, (y - mConstantYOffset) / mDefaultMultiplier};
	}
}
