/*
 * Draws a strip of frame markers for seeking through a Scene and reports the chosen frame to an
 * OnSeekBarChangeListener. onLayout works out how many markers fit across the view, then
 * updateFrames cuts the frame indices into windows and refresh finds the window holding the
 * scene's current frame, lays out marker centres and reports that frame. A touch down picks the
 * nearest marker and reports its absolute frame index with fromUser true. Drawing marks the
 * current frame with the selected bitmap and frames in the highlight range with the highlight
 * bitmap, then prints the 1-based frame number below.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.Palette;

/**
 * Shows one window of frame markers at a time. Windows are consecutive slices of mWindowSize frame
 * indices.
 */
public class SeekFramesBar extends ImageView {

	private Scene mScene;
	private int mActiveFrameIndex;
	/**
	 * Number of markers that fit across the view; onLayout sets it and never lets it drop below 1.
	 */
	private int mWindowSize = 1; // will be recalculated
	private final int FRAMES_OFFSET_X = ScrProps.scale(5);
	private int mFramesOffsetY; // computed in init()
	/**
	 * Horizontal step between the left edges of neighbouring markers.
	 */
	private int FRAMES_DISTANCE = ScrProps.scale(12);

	/**
	 * Each entry is an ascending run of consecutive frame indices; the runs together cover every
	 * frame in order.
	 */
	private List<int[]> mWindows = new LinkedList<int[]>();
	private OnSeekBarChangeListener mCallback;

	private Bitmap mFrameSel;
	private Bitmap mFrame;
	private Bitmap mFrameHl;
	private Paint mPaint;
	private int[] mCurWindow;
	/**
	 * Position of mCurWindow in mWindows; drawFrames works out frame numbers from it.
	 */
	private int mCurWindowIndex;
	/**
	 * Marker centre x positions for the current window, indexed by position within the window; the
	 * touch hit test searches these.
	 */
	private int[] mIndexXes;
	/**
	 * Inclusive first and last frame index drawn with the highlight bitmap; null means no
	 * highlight.
	 */
	private int[] mHlRange;
	/**
	 * Set by setScene and in its initial value; onLayout rebuilds windows only while it is true.
	 */
	boolean updateOnLayout = true;

	public SeekFramesBar(Context context) {
		super(context);
		mPaint = new Paint();
		init();
	}

	public SeekFramesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		init();
	}

	public void setScene(final Scene scene) {
		mScene = scene;
		// Rebuilding waits for the next layout, because the window size depends on the view width.
		updateOnLayout = true;
	}

	public void updateFrames() {
		final int frNum = mScene.getFramesNumber();

		final int[] full = new int[frNum];
		for (int i = 0; i < frNum; i++) {
			full[i] = i;
		}
		mWindows.clear();

		// Example: 25 frames with mWindowSize 10 gives [0..9], [10..19], [20..24]. With 20 frames
		// the extra pass yields an empty slice, which is skipped.
		for (int i = 0; i < frNum / mWindowSize + 1; i++) {
			final int[] sub = subarray(full, mWindowSize * i, 
					(i + 1) * mWindowSize);
			if (sub == null || sub.length == 0) {
				continue;
			}
			mWindows.add(sub);
		}
		
		invalidate();
	}

	/**
	 * Uses the scene's current index to choose the window, so the scene must already point at the
	 * frame to show.
	 */
	public void refresh() {
		final int cur = mScene.getCurrentIndex();
		mCurWindow = null;
		int i;
		for (i = 0; i < mWindows.size(); i++) {
			final int[] window = mWindows.get(i);
			if (contains(window, cur)) {
				mCurWindow = window;
				mCurWindowIndex = i;
				break;
			}
		}
		
		
		mIndexXes = new int[mCurWindow.length];
		for (i = 0; i < mIndexXes.length; i++) {
			// i is below the window length, which is at most mWindowSize, so the modulo leaves i
			// unchanged.
			int x = FRAMES_OFFSET_X 
					+ ((i%mWindowSize)*FRAMES_DISTANCE)
					+ mFrameSel.getWidth() / 2;
			mIndexXes[i] = x;
		}
		
		// setActiveFrameIndex takes a position within the window.
		mActiveFrameIndex = mScene.getCurrentIndex();
		// Example: current frame 13 in window [10..19] passes position 3, which
		// setActiveFrameIndex turns back into 13.
		setActiveFrameIndex(mActiveFrameIndex - mCurWindow[0], false);
	}

	private void init() {
		mPaint.setAntiAlias(true);
		try {
			mFrameSel = BitmapFactory.decodeResource(getResources(),
					R.drawable.frame_stick_sel);
			mFrame = BitmapFactory.decodeResource(getResources(),
					R.drawable.frame_stick_notsel);
			mFrameHl = BitmapFactory.decodeResource(getResources(),
					R.drawable.frame_stick_hl);
			
			// Centres markers vertically in the button height, e.g. a 48 px dimension and a 20 px
			// bitmap give an offset of 14.
			mFramesOffsetY = (int) ((getResources().
					getDimension(R.dimen.frame_navig_btn) - 
					mFrame.getHeight()) / 2.f);
		} catch (Exception e) {
			// Decoding errors are only printed; the bitmap fields stay null.
			e.printStackTrace();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// as many frames as fit between the side offsets
		mWindowSize = (int) ((getWidth() - FRAMES_OFFSET_X * 2) / (float) FRAMES_DISTANCE);
		// At least 1, so the divisions and modulo by mWindowSize never divide by zero.
		mWindowSize = (mWindowSize == 0) ? 1 : mWindowSize;
		// Skipped in the layout editor, which has no scene data.
		if (mScene != null && updateOnLayout && !isInEditMode()) {
			updateFrames();
			refresh();
		}
	}

	/**
	 * Returns a position within the current window, or -1 when the closest marker is over 20 px
	 * away or no markers are laid out yet. Ties keep the leftmost marker, since the test is strict.
	 */
	private int findNearestIndexByX(int x) {
		int minDiff = Integer.MAX_VALUE;
		int nearestIndex = -1;
		
		// The null check makes the method return -1 before refresh has laid out any markers.
		for (int i = 0; mIndexXes != null && i < mIndexXes.length; i++) {
			int curDiff = Math.abs(mIndexXes[i] - x);
			
			if (curDiff < minDiff) {
				nearestIndex = i;
				minDiff = curDiff;
			}
		}
		
		// The 20 px limit is in raw pixels and is not scaled to screen density.
		if (minDiff > 20) {
			nearestIndex = -1;
		}
		
		return nearestIndex;
	}

	public void setActiveFrameIndex(final int index, final boolean fromTouch) {
		
		// Turns a position in the window into an absolute frame, e.g. window [10..19] and position
		// 3 give 13; with no window, the index is taken as absolute.
		if (mCurWindow != null) {
			mActiveFrameIndex = mCurWindow[0] + index;
		} else {
			mActiveFrameIndex = index;
		}
		
		if (mCallback != null) {
			mCallback.onProgressChanged(this, mActiveFrameIndex, fromTouch);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (isInEditMode()) {
			return;
		}
		
		drawFrames(canvas);
	}

	private void drawFrames(Canvas canvas) {
		if (mScene == null) {
			return;
		}
		
		if (mCurWindow == null) {
			mCurWindow = mWindows.get(0);
		}

		Bitmap frame;
		for (int i = 0; i < mCurWindow.length; i++) {
			// Same as mCurWindow[i], since each window starts at a multiple of mWindowSize.
			int frameIndex = mCurWindowIndex * mWindowSize + i;
			// The current frame takes the selected bitmap even when it is inside the highlight
			// range.
			if (mScene.getCurrentIndex() == frameIndex) {
				frame = mFrameSel;
			} else {
				boolean inRange = mHlRange != null 
						&& frameIndex >= mHlRange[0] && frameIndex <= mHlRange[1];
				
				
				frame = inRange ? mFrameHl : mFrame;
			}
			
			// Uses the same spacing as mIndexXes, but at the marker's left edge instead of its
			// centre.
			int x = FRAMES_OFFSET_X + FRAMES_DISTANCE * (i % mWindowSize);
			int y = mFramesOffsetY;
			canvas.drawBitmap(frame, x, y, mPaint);
		}
		
		mPaint.setTextSize(12 * ScrProps.sMetrics.scaledDensity);
		// Frames are shown to the user counting from 1.
		String text = "" + (mScene.getCurrentIndex() + 1);
		float tw = mPaint.measureText(text);
		float tx = getWidth() / 2 - tw / 2.f;
		float ty = mFramesOffsetY + mFrameSel.getHeight() + 15;
		mPaint.setColor(Palette.MAJOR_COLOR_PALE);
		canvas.drawText(text, tx, ty, mPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			final int frIndex = findNearestIndexByX((int) event.getX());
			if (frIndex != -1) {
				setActiveFrameIndex(frIndex, true);
			} else {
				// Returning false on a miss lets the view refuse the gesture, so it gets no later
				// move or up events for it.
				ret = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving only redraws; the frame is chosen on touch down alone.
			invalidate();
			break;
		}
		
		return ret;
	}

	public void setOnSeekListener(final OnSeekBarChangeListener listener) {
		mCallback = listener;
	}

	public interface OnSeekBarChangeListener {
		void onProgressChanged(final SeekFramesBar seekBar, final int progress,
				final boolean fromUser);
	}

	private static int indexOf(int[] array, int valueToFind) {
		return indexOf(array, valueToFind, 0);
	}

	private boolean contains(final int[] array, final int valueToFind) {
		return indexOf(array, valueToFind) != -1;
	}

	private static int indexOf(int[] array, int valueToFind, int startIndex) {
		if (array == null) {
			return -1;
		}
		if (startIndex < 0) {
			startIndex = 0;
		}
		for (int i = startIndex; i < array.length; i++) {
			if (valueToFind == array[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clamps both bounds to the array, e.g. start 30 and end 40 on 25 items gives end 25 and an
	 * empty result, which updateFrames skips.
	 */
	private static int[] subarray(int[] array, int startIndexInclusive,
			int endIndexExclusive) {
		int subarray[];
		if (array == null) {
			subarray = null;
		} else {
			if (startIndexInclusive < 0) {
				startIndexInclusive = 0;
			}
			if (endIndexExclusive > array.length) {
				endIndexExclusive = array.length;
			}
			int newSize = endIndexExclusive - startIndexInclusive;
			if (newSize <= 0) {
				subarray = new int[0];
			} else {
				subarray = new int[newSize];
				System.arraycopy(array, startIndexInclusive, subarray, 0,
						newSize);
			}
		}
		return subarray;
	}
	
	public void highlightRange(int[] range) {
		mHlRange = range;
		invalidate();
	}
	
	/**
	 * The end is the frame count, one past the last index; the inclusive test in drawFrames then
	 * highlights every frame from start to the last.
	 */
	public void highlightToEnd(int start) {
		int[] range = new int[] {start, mScene.getFramesNumber()};
		highlightRange(range);
	}
}
