/*
 * Draws a SpeechBubble edge by edge. For each edge it builds an EdgeKey from the point ids, the
 * bubble name without its number, and the flip flag, then asks the scene for that asset. The asset
 * is stretched as a nine-patch to the bubble's width and height along the edge, then the bubble's
 * text layout is drawn with its own matrix. Transparency uses a saveLayer over the bounding box,
 * and a pale colour filter is applied unless exporting.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.UnitAssets;

public class SpeechBubbleDrawer extends AbstractDrawer {

    /**
     * Static cache of one NinePatchDrawable per edge key, built on first use and shared by every
     * bubble with that key. Because of that sharing, draw sets bounds and the colour filter again
     * on each call.
     */
    private static Map<UnitAssets.EdgeKey, NinePatchDrawable> sLocalDrawableCache = new HashMap<UnitAssets.EdgeKey, NinePatchDrawable>();

    private SpeechBubble mSpeechBubble;

    private Matrix mTextMatrix = new Matrix();

    /**
     * Per-instance paint for the alpha layer, unlike the static sAlphaPaint used by UnitDrawer.
     */
    private Paint mAlphaPaint = new Paint();

    public SpeechBubbleDrawer(SpeechBubble bubble) {
        mSpeechBubble = bubble;
        mUnit = mSpeechBubble;
    }

    @Override
    public void update() {

    }

    @Override
    public void draw(Canvas canvas, Paint paint, Matrix svgMatrix, boolean export) {

        // The text layout is built on the first draw if it is still missing.
        if (mSpeechBubble.mTextLayout == null) {
            mSpeechBubble.update();
        }

        // This outer save pairs with the final restore, which also undoes the setMatrix calls made
        // inside the loop.
        canvas.save();
        // Alpha is skipped while the unit is moving; for example, alpha 0.5 gives 0.5*256 = 128.
        // Since isAlpha needs alpha below 1, the value stays at 255 or less.
        boolean isAlpha = !mUnit.mIsMoving && mUnit.getAlpha() < 1;
        if (isAlpha) {
            mAlphaPaint.setAlpha((int) (mUnit.getAlpha() * 256));
            UPoint[] bb = mUnit.getBoundingBox();
            canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, mAlphaPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
        }

        // Export output never gets the pale filter.
        ColorFilter cf = export ? null : addColorFilter();
        paint.setColorFilter(cf);

        for (UEdge edge : mSpeechBubble.getEdges()) {

            UnitAssets.EdgeKey keyEdge = new UnitAssets.EdgeKey();
            keyEdge.start = edge.mStart.getId();
            keyEdge.end = edge.mEnd.getId();
            keyEdge.unitName = SceneHelper.removeNumber(mSpeechBubble.getName());
            keyEdge.flipped = mSpeechBubble.mFlipped;
            UnitAssets.EdgeAsset easset = mSpeechBubble.getScene().getDrawable(keyEdge);
            // Asset offsets are multiplied by the bubble scale and truncated; for example, offset
            // 10 at scale 1.5 gives 15.
            int x_offset = (int) (easset == null ? 0 : easset.x_offset * mSpeechBubble.mScale);
            int y_offset = (int) (easset == null ? 0 : easset.y_offset * mSpeechBubble.mScale);

            mImgMatrix.reset();
            float angle = edge.getAngle();

            mImgMatrix.setScale(mSpeechBubble.mScale, mSpeechBubble.mScale);
            mImgMatrix.postTranslate(edge.mStart.x + x_offset, edge.mStart.y + y_offset);
            // Copies the scale and translate before rotation, so the text can get its inset added
            // before its own rotation.
            mTextMatrix.set(mImgMatrix);

            // Rotates about the edge start so the bubble follows the edge angle; svgMatrix is
            // applied last. canvas.setMatrix replaces any earlier matrix rather than combining
            // with it.
            mImgMatrix.postRotate(angle, edge.mStart.x, edge.mStart.y);
            mImgMatrix.postConcat(svgMatrix);
            canvas.setMatrix(mImgMatrix);

            if (easset != null) {
                NinePatchDrawable d = sLocalDrawableCache.get(keyEdge);
                if (d == null) {
                    d = create9Patch(easset.bitmap);
                    sLocalDrawableCache.put(keyEdge, d);
                }
                // The bounds use the unscaled bubble size; the matrix scale enlarges it on screen.
                Rect bounds = new Rect(0, 0, mSpeechBubble.mWidth, mSpeechBubble.mHeight);
                d.setBounds(bounds);
                d.setColorFilter(cf);
                d.draw(canvas);
            }

            // draw text
            mTextMatrix.postTranslate(15, ScrProps.scale(7));
            mTextMatrix.postRotate(angle, edge.mStart.x, edge.mStart.y);
            mTextMatrix.postConcat(svgMatrix);
            canvas.setMatrix(mTextMatrix);
            drawText(canvas, cf);
        }

        // The layer restore must come before the outer restore, matching the save order.
        if (isAlpha)
            canvas.restore();
        canvas.restore();
    }

    /**
     * Builds the drawable from the nine-patch chunk embedded in the bitmap, using the app's
     * resources.
     */
    public static NinePatchDrawable create9Patch(Bitmap raw) {
        byte[] chunk = raw.getNinePatchChunk();
        NinePatch patch = new NinePatch(raw, chunk, null);
        return new NinePatchDrawable(StickmanApp.sInstance.getResources(), patch);
    }

    private void drawText(Canvas canvas, ColorFilter cf) {
        if (mSpeechBubble.mTextLayout != null) {
            // The layout's paint persists between draws, so the filter is cleared again right
            // after drawing.
            mSpeechBubble.mTextLayout.getPaint().setColorFilter(cf);
            mSpeechBubble.mTextLayout.draw(canvas);
            mSpeechBubble.mTextLayout.getPaint().setColorFilter(null);
        }
    }

    @Override
    public void drawOverlay(Canvas canvas, Paint paint) {

    }

    @Override
    public ColorFilter addColorFilter() {
        // The pale filter applies only when the scene names an unlocked unit and this unit's root
        // master has a different name. An empty or null name means no filter.
        boolean lockExceptOn = !TextUtils.isEmpty(mUnit.getScene().getUnlockedUnitName());
        boolean appliedTo = lockExceptOn && !mUnit.getRootMaster().getName().equals(mUnit.getScene().getUnlockedUnitName());
        return appliedTo ? GraphicUtils.sPaleFilter : null;
    }

}
