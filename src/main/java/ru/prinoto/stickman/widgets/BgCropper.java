/*
 * Lets the user drag a fixed-aspect crop rectangle over a bitmap and cut out a region scaled to a
 * target size. setData sets the target size and the bitmap, and scale resizes the rectangle. Touch
 * moves feed shift, which clamps the rectangle inside the bitmap and rebuilds the path that onDraw
 * strokes next to a size label. Offsets and rectangle size are in bitmap pixels, and onDraw maps
 * them to the screen through the image matrix. crop returns the final bitmap and may recycle the
 * source.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import ru.prinoto.stickman.utils.MatrixUtils;

public class BgCropper extends AbstractCropper {

    private Bitmap mBitmap;

    private Path mPath = new Path();

    private int mOffsetX = 0;
    private int mOffsetY = 0;

    private float mLastX = -1;
    private float mLastY = -1;

    /**
     * Cleared on the first draw only; later changes to the image matrix do not resize the stroke
     * or label.
     */
    private boolean mFirstDraw = true;
    
    /**
     * True when setData had to stretch the bitmap to the target size; crop then returns that
     * bitmap whole.
     */
    private boolean mSkewed = false;
    private int mCropW;
    private int mCropH;
    /** Picture scale under the crop rectangle: the rectangle covers mCropW / mScale bitmap pixels. */
    private float mScale = 1f;

    public BgCropper(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTextPaint.setColor(Color.YELLOW);
        mTextPaint.setTextSize(16);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.YELLOW);
    }

    private void updateDrawingStuff() {
        float mult = getMult();
        // Dividing by the matrix scale keeps the line about 3 and the text about 16 screen pixels
        // once the canvas applies the image matrix, e.g. a multiplier of 2 gives 1.5 and 8.
        mPaint.setStrokeWidth(3 / mult);
        mTextPaint.setTextSize(16 / mult);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode() || mPath == null) {
            return;
        }

        if (mFirstDraw) {
            updateDrawingStuff();
            mFirstDraw = false;
        }

        // Replaces the canvas matrix so the path and label, stored in bitmap pixels, land over the
        // matching part of the displayed picture.
        canvas.setMatrix(getImageMatrix());
        canvas.drawPath(mPath, mPaint);

        String label = new StringBuilder().append(mCropW).append(" x ").append(mCropH).toString();
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(label, 0, label.length(), bounds);
        // Places the label's bottom-right corner 10 units inside the rectangle's bottom-right
        // corner.
        canvas.drawText(label, mOffsetX + rectW() - bounds.right - 10, mOffsetY + rectH() - bounds.bottom - 10, mTextPaint);
    }

    
    private void updateCropport() {
        mPath.reset();
        mPath.moveTo(mOffsetX, mOffsetY);
        mPath.lineTo(mOffsetX + rectW(), mOffsetY);
        mPath.lineTo(mOffsetX + rectW(), mOffsetY + rectH());
        mPath.lineTo(mOffsetX, mOffsetY + rectH());
        mPath.close();
    }

    public Bitmap crop() {
        Bitmap bm;
        if (mSkewed) {
            bm = mBitmap;
        } else {
            // Cuts the rectangle out of the bitmap and resizes it to exactly mCropW x mCropH, e.g.
            // a 240 x 320 region at scale 2 becomes 480 x 640.
            bm = Bitmap.createScaledBitmap(Bitmap.createBitmap(mBitmap, mOffsetX, mOffsetY, rectW(), rectH()), mCropW, mCropH, true);
            if (bm != mBitmap) {
                // The source is recycled here, so mBitmap cannot be drawn or cropped again after a
                // non-skewed crop.
                mBitmap.recycle();
            }
        }
        return bm;
    }

    public void setData(Bitmap bm, int w, int h) {
        mCropW = w;
        mCropH = h;

        // The bitmap must be strictly larger in both dimensions. Otherwise it is stretched to
        // exactly w x h, possibly changing its aspect, and the original is recycled unless the
        // scaling handed it back unchanged.
        if (bm.getWidth() > mCropW && bm.getHeight() > mCropH) {
            mBitmap = bm;
        } else {
            mBitmap = Bitmap.createScaledBitmap(bm, mCropW, mCropH, true);
            if (mBitmap != bm) {
                bm.recycle();
            }
            mSkewed = true;
        }

        setImageBitmap(mBitmap);

        updateCropport();
    }

    /**
     * Scales the picture under the crop rectangle; it is kept large enough to fill the rectangle.
     */
    @Override
    public void scale(float scale) {
        // The lower bound keeps rectW and rectH within the bitmap: for a 480 x 640 target over a
        // 960 x 1280 bitmap the minimum is 0.5, giving a 960 x 1280 rectangle over the whole
        // picture, while scale 2 gives 240 x 320.
        mScale = Math.max(scale, Math.max((float) mCropW / mBitmap.getWidth(), (float) mCropH / mBitmap.getHeight()));
        // A zero shift re-clamps the offsets so the resized rectangle still fits inside the
        // bitmap.
        shift(0, 0);
        invalidate();
    }

    private int rectW() {
        return (int) (mCropW / mScale);
    }

    private int rectH() {
        return (int) (mCropH / mScale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In FIT_XY scale type touches are consumed but never move the rectangle.
        if (getScaleType() == ImageView.ScaleType.FIT_XY) {
            return true;
        }

        // Multi-touch the superclass handles takes priority over dragging.
        if (handleTwoFingers(event)) {
            invalidate();
            return true;
        }

        float[] sceneTouch = new float[] {event.getX(), event.getY()};
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastX = sceneTouch[0];
            mLastY = sceneTouch[1];
            break;
        case MotionEvent.ACTION_UP:
            mLastX = -1;
            mLastY = -1;
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves by the finger's travel since the previous event, in screen pixels; shift
            // converts it to bitmap pixels.
            shift(sceneTouch[0] - mLastX, sceneTouch[1] - mLastY);
            mLastX = sceneTouch[0];
            mLastY = sceneTouch[1];
            break;
        }

        // Do the paint
        invalidate();
        return true;
    }

    private void shift(float dx, float dy) {
        float mult = getMult();
        // Converts screen pixels to bitmap pixels.
        dx /= mult;
        dy /= mult;

        // Each axis is clamped on its own: a move past an edge snaps the rectangle to that edge
        // and drops the rest, e.g. bitmap width 960, rectW 480, mOffsetX 400 and dx 200 give
        // mOffsetX 480.
        if (mOffsetX + dx < 0) {
            dx = 0;
            mOffsetX = 0;
        } else if (mOffsetX + rectW() + dx > mBitmap.getWidth()) {
            dx = 0;
            mOffsetX = mBitmap.getWidth() - rectW();
        }

        if (mOffsetY + dy < 0) {
            dy = 0;
            mOffsetY = 0;
        } else if (mOffsetY + rectH() + dy > mBitmap.getHeight()) {
            dy = 0;
            mOffsetY = mBitmap.getHeight() - rectH();
        }

        // The int compound assignment drops the fraction, so moves under one bitmap pixel per
        // event leave the rectangle where it is.
        mOffsetX += dx;
        mOffsetY += dy;

        updateCropport();
    }

    private Paint mPaint;
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private void inverseTransform(float[] srcPoint) {
        Matrix m = getImageMatrix();

        // actual transformation
        m.mapPoints(srcPoint);
    }

    /**
     * Scale factor of the current image matrix as computed by MatrixUtils, used to convert between
     * screen and bitmap pixels.
     */
    private float getMult() {
        return MatrixUtils.getMatrixMultiplier(getImageMatrix());
    }
}
