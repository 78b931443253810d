package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * Background of squared paper that glides sideways. Whoever holds mBgHandler moves it: a
 * MSG_MOVE message with arg1 = n slides the grid n cells (negative n slides back).
 */
public class MovingGrid extends View {

	public static final int MSG_MOVE = 1;

	private final float mCell;
	private float mOffset = 0;
	private float mTarget = 0;
	private Paint mPaint = new Paint();

	public Handler mBgHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_MOVE) {
				mTarget += msg.arg1 * mCell;
				invalidate();
			}
		}
	};

	public MovingGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCell = 40 * getResources().getDisplayMetrics().density;
		mPaint.setColor(Color.LTGRAY);
		mPaint.setStrokeWidth(1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Eases towards the target, a fifth of the way per frame.
		if (mOffset != mTarget) {
			mOffset += (mTarget - mOffset) / 5;
			if (Math.abs(mTarget - mOffset) < 0.5f) {
				mOffset = mTarget;
			} else {
				postInvalidate();
			}
		}
		float shift = mOffset % mCell;
		for (float x = -shift; x < getWidth(); x += mCell) {
			canvas.drawLine(x, 0, x, getHeight(), mPaint);
		}
		for (float y = 0; y < getHeight(); y += mCell) {
			canvas.drawLine(0, y, getWidth(), y, mPaint);
		}
	}
}
