/*
 * Positions a user's photo behind a fixed face mask and renders the result as a face bitmap. The
 * photo is drawn through mMatrix, which applies its offset and then scales and rotates about the
 * mask centre. mInvertMatrix is kept as the inverse of mMatrix so touches map back into photo
 * coordinates, and dragging changes only the offset. The mask sits at a place derived from
 * ScrProps, with everything outside its bounds dimmed. cropFace reuses onDraw on an off-screen
 * canvas aligned to the mask, then cuts away the pixels the mask covers and lays the optional top
 * image over them.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.prinoto.stickman.R;
import com.lansatro.commons.utils.ScrProps;

public class FaceCropper extends AbstractCropper {

        private Bitmap mImage;
        /**
         * Alpha-only copy made by init; its opaque pixels are removed from the face in cropFace.
         */
        private Bitmap mMask;
        /**
         * Optional overlay drawn at the mask's position, both on screen and in cropFace.
         */
        private Bitmap mTop;

        private Paint mMaskPaint;

        private Path mClipPath;

        /**
         * Mask anchor at the horizontal screen centre and one third of the screen height; scale
         * and rotation also turn about this point.
         */
        private float mCenterX;
        private float mCenterY;
        private float mMaskOffsetX;
        private float mMaskOffsetY;

        private MODE mMode = MODE.MOVE;

        private float mLastX = -1;
        private float mLastY = -1;

        private Paint mImagePaint = new Paint();
        private Matrix mMatrix = new Matrix();

        public static enum MODE {MOVE, SCALE, ROTATE}

        private PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(
                0, Paint.FILTER_BITMAP_FLAG);

        
        /**
         * Photo translation applied before scaling, so it is in unscaled photo pixels.
         */
        protected float mXOffset;
        protected float mYOffset;
        protected int mImageRotate = 0;
        protected float mScale = 1;

        public FaceCropper(Context context) {
                super(context);
                init();
        }

        public FaceCropper(Context context, AttributeSet attrs){
                super(context, attrs);
                init();
        }

        public void setImageBitmap(Bitmap bm) {
                mImage = bm;
                // Centres the photo on the screen and resets the matrix to that translation alone.
                // The scale and rotation stay in their fields and return at the next updateMatrix.
                // The bitmap is drawn by onDraw, not passed to the superclass.
                mYOffset = (ScrProps.screenHeight - mImage.getHeight()) / 2;
                mXOffset = (ScrProps.screenWidth - mImage.getWidth()) / 2;
                mMatrix.setTranslate(mXOffset, mYOffset);
                mMatrix.invert(mInvertMatrix);
        }
        
        public void setMaskAndTop(Bitmap mask, Bitmap top) {
            mMask = mask;
            mTop = top;

            // Recomputes the mask placement for the new mask size; a null mask falls back to the
            // headmask resource.
            init();
        }
        
        private void init() {
                if (isInEditMode()) {
                        return;
                }
                
                mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mMaskPaint.setColor(Color.BLACK);
                // Translucent black that both dims the area outside the mask and colours the
                // mask's alpha.
                mMaskPaint.setAlpha(150);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                if (mMask == null) {
                    mMask = BitmapFactory.decodeResource(getResources(), R.drawable.headmask, opts);
                }
                // Replaced by an alpha-only bitmap that draws in the paint's colour; init runs on
                // each setMaskAndTop, so a supplied mask is converted here too.
                mMask = mMask.extractAlpha();
                
                mCenterX = ScrProps.screenWidth / 2;
                mCenterY = ScrProps.screenHeight / 3;

                int maskWidth = mMask.getWidth();
                int maskHeight = mMask.getHeight();

                // where mask locates on the canvas
                mMaskOffsetX = mCenterX - maskWidth / 2;
                // Centred horizontally on mCenterX, while mCenterY falls one third of the way down
                // the mask, e.g. a 300 x 390 mask with centre (360, 400) sits at (210, 270).
                mMaskOffsetY = mCenterY - maskHeight / 3;

                mClipPath = new Path();
                mClipPath.moveTo(mMaskOffsetX, mMaskOffsetY);
                mClipPath.lineTo(mMaskOffsetX + maskWidth, mMaskOffsetY);
                mClipPath.lineTo(mMaskOffsetX + maskWidth, mMaskOffsetY + maskHeight);
                mClipPath.lineTo(mMaskOffsetX, mMaskOffsetY + maskHeight);
                mClipPath.close();
                // The inverse fill covers everything outside the rectangle, so drawing this path
                // dims the screen except where the mask is.
                mClipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        }

        @Override
        protected void onDraw(Canvas canvas){
                super.onDraw(canvas);
                if (isInEditMode()) {
                        return;
                }

            // Enables bitmap filtering so the scaled or rotated photo is smoothed.
            canvas.setDrawFilter(mPaintFilter);

            // image
                canvas.drawBitmap(mImage, mMatrix, mImagePaint);

            // mask
                canvas.drawPath(mClipPath, mMaskPaint);
                // The alpha-only mask drawn with mMaskPaint shows as translucent black where the
                // mask is opaque.
                canvas.drawBitmap(mMask, mMaskOffsetX, mMaskOffsetY, mMaskPaint);
                if (mTop != null) {
                    canvas.drawBitmap(mTop, mMaskOffsetX, mMaskOffsetY, mImagePaint);
                }
        }

        /**
         * Crop face and mask together
         * @return Bitmap
         */
        public Bitmap cropFace() {
            // Mask-sized bitmap that receives the view's own drawing of the area under the mask.
            Bitmap squareFace = Bitmap.createBitmap(mMask.getWidth(), mMask.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(squareFace);
            Matrix m = new Matrix();
            // Shifts drawing so the mask's top-left corner lands at (0, 0).
            m.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
            canvas.setMatrix(m);
            // With alpha 0 the dimming and the mask paint nothing, leaving the photo and top
            // image; alpha returns to 150 for screen drawing.
            mMaskPaint.setAlpha(0);
            onDraw(canvas);
            mMaskPaint.setAlpha(150);

            int width = mMask.getWidth();
            int height = mMask.getHeight();

            Bitmap face = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas faceCanvas = new Canvas(face);
            int saveCount = faceCanvas.saveLayer(0, 0, width, height, null,
                    Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                            | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            // draw back side of the face
            Paint paint = new Paint();
            faceCanvas.drawBitmap(squareFace, 0, 0, paint);

            // cut the shape of the mask
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // DST_OUT removes the photo wherever the mask is opaque, leaving the face where the
            // mask is transparent.
            faceCanvas.drawBitmap(mMask, 0, 0, paint);
            paint.setXfermode(null);

            if (mTop != null) {
               // Redrawn after the cut so the parts of the top over opaque mask pixels survive.
               faceCanvas.drawBitmap(mTop, 0, 0, paint);
            }
            faceCanvas.restoreToCount(saveCount);
            
            return face;
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
                if (handleTwoFingers(event)) {
                        return true;
                }

                float[] sceneTouch = new float[]{event.getX(), event.getY()};
                // Maps the touch into photo coordinates through the inverse matrix.
                inverseTransform(sceneTouch);

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                        mLastDownX = sceneTouch[0];
                    mLastDownY = sceneTouch[1];
                    break;
                case MotionEvent.ACTION_UP:
                        mLastDownX = -1;
                    mLastDownY = -1;
                        break;

                case MotionEvent.ACTION_MOVE:
                        switch (mMode) {
                        case MOVE:
                                // Adds the gap between the current photo point and the one touched
                                // on DOWN. The matrix then moves by that much, so the photo point
                                // touched at DOWN stays under the finger at any scale or rotation.
                                doMove(sceneTouch[0] - mLastDownX, sceneTouch[1] - mLastDownY);
                                invalidate();
                                return true;
                        default:
                                // SCALE and ROTATE moves only redraw; those values change through
                                // scale and rotate.
                                invalidate();
                                return true;
                        }
                }

                invalidate();
                return true;
        }

        private void doMove(float x, float y) {
                mXOffset += x;
                mYOffset += y;

                updateMatrix();
                invalidate();
        }

        private void updateMatrix() {
                mMatrix.reset();
                mMatrix.setTranslate(mXOffset, mYOffset);
                // Scale and rotation pivot on the mask centre, so the photo point at that centre
                // stays put.
                mMatrix.postScale(mScale, mScale, mCenterX, mCenterY);
                mMatrix.postRotate(mImageRotate, mCenterX, mCenterY);
                // Keeps the inverse in step for touch mapping.
                mMatrix.invert(mInvertMatrix);
        }

        /**
         * The angle is in degrees.
         */
        public void rotate(int degrees) {
                mImageRotate = degrees;
                updateMatrix();
                invalidate();
        }

        /**
         * A scale factor: 1 is the original size.
         */
        public void scale(float scale) {
                // Sets an absolute factor rather than multiplying the current one.
                mScale = scale;
                updateMatrix();
                invalidate();
        }
        
        private float mLastDownX = -1;
        private float mLastDownY = -1;

        private Matrix mInvertMatrix = new Matrix();
        protected void inverseTransform(float[] srcPoint) {
                mInvertMatrix.mapPoints(srcPoint);
        }
}
