/*
 * Shows a spotlight on a view-local point and consumes touches until dismissed. show() converts a
 * screen point into this view's coordinates, stores it in mX and mY, and makes the view visible.
 * onDraw then rebuilds the dimming path around that point on every frame and draws a ring on its
 * edge. The view takes every touch while shown, and hide() runs when a gesture ends.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Darkens the whole screen except a circle around one spot, to point the user at a control. A
 * touch anywhere hides it.
 */
public class FullscreenHint extends View {

	private Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mDim = new Path();
	private float mX, mY;
	private float mRadius;

	public FullscreenHint(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The spotlight radius is 48 dp in pixels, for example 96 px at density 2.
		mRadius = 48 * density;
		mDimPaint.setColor(0xaa000000);
		mDimPaint.setStyle(Paint.Style.FILL);
		mRingPaint.setColor(Color.WHITE);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(3 * density);
	}

	/**
	 * Shows the hint around the given point in screen coordinates.
	 */
	public void show(int[] screenLocation) {
		int[] own = new int[2];
		getLocationOnScreen(own);
		// Subtracting the view's own screen position gives view coordinates, for example a target
		// at (300, 500) with the view at (0, 80) gives (300, 420).
		mX = screenLocation[0] - own[0];
		mY = screenLocation[1] - own[1];
		setVisibility(View.VISIBLE);
		invalidate();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mDim.reset();
		mDim.addCircle(mX, mY, mRadius, Path.Direction.CW);
		// The inverse fill type paints everything outside the circle, which leaves the hole around
		// the target.
		mDim.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(mDim, mDimPaint);
		canvas.drawCircle(mX, mY, mRadius, mRingPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			hide();
		}
		// Returning true for every event keeps touches from reaching the views underneath, and the
		// hint hides only on ACTION_UP, so the whole gesture is swallowed.
		return true;
	}
}
