package ru.prinoto.stickman.editor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

/**
 * Shows the committed commands over an optional picture and passes touches to the current tool.
 * Outside the curves everything is dimmed, so the part that a cut keeps stands out.
 * <p>
 * Two bitmaps of the surface's size are drawn on: the primary holds the picture, the secondary
 * the dimming, which needs its own layer because the inside of the curves is cleared from it.
 */
public class DrawingSurface extends View {

	private static final int DIM_COLOR = 0x88000000;

	/**
	 * When true, a drag that starts away from the curves moves the view of the canvas.
	 * Otherwise such a touch is left to the views below.
	 */
	public boolean mMovingCanvas = true;
	/**
	 * When true, only the first finger is followed. Otherwise two fingers scale the view of the
	 * canvas while it may be moved.
	 */
	public boolean mNoMultitouch = false;
	/**
	 * How the canvas is shown on screen; null shows it as is.
	 */
	public Matrix mAdditMat;

	private Bitmap mPrimary;
	private Bitmap mSecondary;
	private Canvas mSecondaryCanvas;
	private Bitmap mImage;

	private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private final float mTouchRadius;

	private static final int GESTURE_NONE = 0;
	private static final int GESTURE_TOOL = 1;
	private static final int GESTURE_CANVAS = 2;

	private int mGesture = GESTURE_NONE;
	private int mPointerId;
	// state of a gesture that moves the canvas view
	private float mLastX, mLastY;
	private float mLastDist;

	public DrawingSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mTouchRadius = 24 * density;

		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(5 * density);
		mOutlinePaint.setColor(Color.WHITE);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(2 * density);
		mLinePaint.setColor(Color.RED);
		mPointPaint.setStyle(Paint.Style.FILL);
		mPointPaint.setColor(Color.RED);
		mClearPaint.setStyle(Paint.Style.FILL);
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Takes new layer bitmaps, both as large as the surface. The picture is drawn into the primary
	 * again.
	 */
	public void resetBitmaps(Bitmap primary, Bitmap secondary) {
		mPrimary = primary;
		mSecondary = secondary;
		mSecondaryCanvas = new Canvas(mSecondary);
		drawImage();
		invalidate();
	}

	/**
	 * Shows a picture under the curves, scaled to fit the surface; null removes it.
	 */
	public void setImageBitmap(Bitmap bm) {
		mImage = bm;
		drawImage();
		invalidate();
	}

	private void drawImage() {
		if (mPrimary == null) {
			return;
		}
		mPrimary.eraseColor(Color.TRANSPARENT);
		if (mImage != null) {
			float scale = Math.min(mPrimary.getWidth() / (float) mImage.getWidth(),
					mPrimary.getHeight() / (float) mImage.getHeight());
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			m.postTranslate((mPrimary.getWidth() - mImage.getWidth() * scale) / 2,
					(mPrimary.getHeight() - mImage.getHeight() * scale) / 2);
			new Canvas(mPrimary).drawBitmap(mImage, m, mBitmapPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPrimary == null || CommandManagerImplementation.sInstance == null) {
			return;
		}
		canvas.save();
		if (mAdditMat != null) {
			canvas.concat(mAdditMat);
		}
		canvas.drawBitmap(mPrimary, 0, 0, mBitmapPaint);

		mSecondary.eraseColor(DIM_COLOR);
		for (BezierCommand command : CommandManagerImplementation.sInstance.getCommands()) {
			command.draw(mSecondaryCanvas, mClearPaint);
		}
		canvas.drawBitmap(mSecondary, 0, 0, mBitmapPaint);

		for (BezierCommand command : CommandManagerImplementation.sInstance.getCommands()) {
			command.draw(canvas, mOutlinePaint);
			command.draw(canvas, mLinePaint);
		}
		BezierTool tool = ToolsManager.getCurrentTool();
		if (tool != null) {
			tool.draw(canvas, mPointPaint, mTouchRadius);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		BezierTool tool = ToolsManager.getCurrentTool();
		if (action == MotionEvent.ACTION_DOWN) {
			mPointerId = event.getPointerId(0);
			float[] pt = toCanvas(event.getX(), event.getY());
			if (tool != null && tool.onTouch(action, pt[0], pt[1], mTouchRadius)) {
				mGesture = GESTURE_TOOL;
				invalidate();
				return true;
			}
			if (!mMovingCanvas) {
				mGesture = GESTURE_NONE;
				return false;
			}
			mGesture = GESTURE_CANVAS;
			startCanvasMove(event);
			return true;
		}

		if (mGesture == GESTURE_TOOL) {
			int index = event.findPointerIndex(mPointerId);
			if (index < 0) {
				return true;
			}
			float[] pt = toCanvas(event.getX(index), event.getY(index));
			if (action == MotionEvent.ACTION_MOVE) {
				tool.onTouch(action, pt[0], pt[1], mTouchRadius);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
					|| (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == index)) {
				tool.onTouch(MotionEvent.ACTION_UP, pt[0], pt[1], mTouchRadius);
				mGesture = GESTURE_NONE;
			} else if (action == MotionEvent.ACTION_POINTER_DOWN && !mNoMultitouch && mMovingCanvas) {
				// a second finger ends the edit and goes on as a move of the canvas view
				tool.onTouch(MotionEvent.ACTION_UP, pt[0], pt[1], mTouchRadius);
				mGesture = GESTURE_CANVAS;
				startCanvasMove(event);
			}
			invalidate();
			return true;
		}

		if (mGesture == GESTURE_CANVAS) {
			switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				startCanvasMove(event);
				break;
			case MotionEvent.ACTION_MOVE:
				moveCanvas(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mGesture = GESTURE_NONE;
				break;
			}
		}
		return true;
	}

	private void startCanvasMove(MotionEvent event) {
		int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int first = skip == 0 ? 1 : 0;
		mLastX = event.getX(first);
		mLastY = event.getY(first);
		mLastDist = 0;
		if (!mNoMultitouch && event.getPointerCount() - (skip < 0 ? 0 : 1) > 1) {
			int second = first + 1 == skip ? first + 2 : first + 1;
			mLastDist = (float) Math.hypot(event.getX(second) - mLastX, event.getY(second) - mLastY);
		}
	}

	private void moveCanvas(MotionEvent event) {
		if (mAdditMat == null) {
			mAdditMat = new Matrix();
		}
		float x = event.getX(0);
		float y = event.getY(0);
		mAdditMat.postTranslate(x - mLastX, y - mLastY);
		if (!mNoMultitouch && event.getPointerCount() > 1 && mLastDist > 0) {
			float dist = (float) Math.hypot(event.getX(1) - x, event.getY(1) - y);
			if (dist > 0) {
				mAdditMat.postScale(dist / mLastDist, dist / mLastDist, x, y);
				mLastDist = dist;
			}
		}
		mLastX = x;
		mLastY = y;
		invalidate();
	}

	private float[] toCanvas(float x, float y) {
		float[] pt = new float[] {x, y};
		if (mAdditMat != null) {
			Matrix inverse = new Matrix();
			mAdditMat.invert(inverse);
			inverse.mapPoints(pt);
		}
		return pt;
	}
}
