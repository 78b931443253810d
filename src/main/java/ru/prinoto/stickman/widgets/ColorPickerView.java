package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A grid of colour swatches: a row of greys and rows of hues at three brightnesses. A tap picks a
 * swatch, which is outlined; getColor returns it (white until something is picked).
 */
public class ColorPickerView extends View {

	private static final int COLUMNS = 8;
	private static final int ROWS = 4;

	private int[] mColors = new int[COLUMNS * ROWS];
	private int mSelected = 0;
	private Paint mPaint = new Paint();
	private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context) {
		super(context);
		for (int c = 0; c < COLUMNS; c++) {
			int grey = 255 - c * 255 / (COLUMNS - 1);
			mColors[c] = Color.rgb(grey, grey, grey);
			float hue = 360f * c / COLUMNS;
			mColors[COLUMNS + c] = Color.HSVToColor(new float[] {hue, 0.4f, 1f});
			mColors[2 * COLUMNS + c] = Color.HSVToColor(new float[] {hue, 1f, 1f});
			mColors[3 * COLUMNS + c] = Color.HSVToColor(new float[] {hue, 1f, 0.5f});
		}
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		mFramePaint.setColor(Color.MAGENTA);
	}

	public int getColor() {
		return mColors[mSelected];
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(w, w * ROWS / COLUMNS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cw = (float) getWidth() / COLUMNS;
		float ch = (float) getHeight() / ROWS;
		for (int i = 0; i < mColors.length; i++) {
			float x = (i % COLUMNS) * cw;
			float y = (i / COLUMNS) * ch;
			mPaint.setColor(mColors[i]);
			canvas.drawRect(x, y, x + cw, y + ch, mPaint);
			if (i == mSelected) {
				canvas.drawRect(x + 2, y + 2, x + cw - 2, y + ch - 2, mFramePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int col = (int) (event.getX() * COLUMNS / getWidth());
		int row = (int) (event.getY() * ROWS / getHeight());
		if (col >= 0 && col < COLUMNS && row >= 0 && row < ROWS) {
			mSelected = row * COLUMNS + col;
			invalidate();
		}
		return true;
	}
}
