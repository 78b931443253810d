package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.lansatro.commons.utils.ScrProps;

/**
 * A view that shows a canvas of its own coordinates through mMatrix (canvas to screen), which can
 * be panned and zoomed. At rest the canvas is drawn mDefaultMultiplier screen pixels per unit with
 * its origin at (mConstantXOffset, mConstantYOffset); mScaleKoeff is the zoom relative to that
 * rest state and is kept between MIN_ZOOM and MAX_ZOOM by the subclasses' pinch handling.
 */
public class NavigableView extends View {

	public static final float MIN_ZOOM = 0.5f;
	public static final float MAX_ZOOM = 4f;

	/** Canvas to screen */
	protected Matrix mMatrix = new Matrix();
	/** Screen to canvas, kept in step with mMatrix */
	protected Matrix mInvertMatrix = new Matrix();

	/** Screen pixels per canvas unit at rest */
	public float mDefaultMultiplier = 1f;
	/** Screen position of the canvas origin at rest */
	public int mConstantXOffset = 0;
	public int mConstantYOffset = 0;
	/** Zoom relative to the rest state */
	public float mScaleKoeff = 1f;
	/** Width and height of the shown area, in canvas units */
	public float[] mViewport = new float[] {0, 0};

	/** Drawn over the content by subclasses when set */
	public Bitmap mWatermark;

	public NavigableView(Context context) {
		super(context);
	}

	public NavigableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Screen pixels per canvas unit at rest.
	 */
	protected float getMultiplier() {
		return ScrProps.getMultiplier();
	}

	/**
	 * Called by the subclasses' constructors.
	 */
	protected void init() {
		mDefaultMultiplier = getMultiplier();
		resetViewport();
	}

	/**
	 * Back to the rest state: no pan, no zoom.
	 */
	public void resetViewport() {
		mScaleKoeff = 1f;
		mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
		mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
		onMatrixChanged();
	}

	/**
	 * Screen coordinates to canvas coordinates, in place.
	 */
	public void inverseTransform(float[] points) {
		mInvertMatrix.mapPoints(points);
	}

	/**
	 * Moves the content by (dx, dy) canvas units.
	 */
	public void shift(float dx, float dy) {
		mMatrix.preTranslate(dx, dy);
		onMatrixChanged();
	}

	/**
	 * Shows the canvas at scale screen pixels per unit, with the viewport centred on the screen.
	 */
	public void setScale(float scale) {
		mScaleKoeff = scale / mDefaultMultiplier;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((ScrProps.screenWidth - mViewport[0] * scale) / 2,
				(ScrProps.screenHeight - mViewport[1] * scale) / 2);
		onMatrixChanged();
	}

	/**
	 * Sets the zoom to scale (relative to the rest state), taking startMatrix as the state to
	 * zoom from and keeping the canvas point center in place.
	 */
	public void simpleScale(float scale, float[] center, Matrix startMatrix) {
		float[] values = new float[9];
		startMatrix.getValues(values);
		float startKoeff = values[Matrix.MSCALE_X] / mDefaultMultiplier;
		float factor = scale / startKoeff;
		mMatrix.set(startMatrix);
		mMatrix.preScale(factor, factor, center[0], center[1]);
		mScaleKoeff = scale;
		onMatrixChanged();
	}

	private void onMatrixChanged() {
		mMatrix.invert(mInvertMatrix);
		invalidate();
	}
}
