/*
 * Draws a Unit by placing one bitmap asset per skeleton edge, using a matrix built from scale,
 * optional mirroring, offset, rotation about the edge start, and svgMatrix. An edge ending at
 * "head" uses a face asset when a face id is set; other edges use an asset keyed by unit name and
 * point ids. After restoring the canvas, it draws editor markers for vacant master points or the
 * base point unless exporting.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.lansatro.commons.utils.GraphicUtils;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAssets;

public class UnitDrawer extends AbstractDrawer {

    /**
     * Captured at construction; addColorFilter reads this field rather than asking mUnit again.
     */
    private Scene mScene;

    public UnitDrawer(Unit unit) {
        mUnit = unit;
        mScene = mUnit.getScene();
    }

    @Override
    public void update() {

    }

    @Override
    public void draw(Canvas canvas, Paint paint, Matrix svgMatrix, boolean export) {

        UPoint[] bb = mUnit.getBoundingBox();

        canvas.save();
        boolean isAlpha = !mUnit.mIsMoving && mUnit.getAlpha() < 1;

        if (isAlpha) {
            sAlphaPaint.setAlpha((int) (mUnit.getAlpha() * 256));
            canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, sAlphaPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
        }

        paint.setColorFilter(export ? null : addColorFilter());


        // One key is reused for all edges. The head branch resets it, and the other branch
        // overwrites every field it uses.
        UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();
        for (UEdge edge : mUnit.getEdges()) {
            if ("head".equals(edge.mEnd.mSemanticName) && mUnit.mFaceId != -1) {
                key.reset();
                key.faceId = mUnit.mFaceId;
                key.flipped = mUnit.mFlipped;
            } else {
                key.unitName = SceneHelper.removeNumber(mUnit.getName());
                key.start = edge.mStart.getId();
                key.end = edge.mEnd.getId();
                key.flipped = mUnit.mFlipped;
                key.faceId = -1;
            }
            UnitAssets.EdgeAsset easset = mUnit.getScene().getDrawable(key);
            int x_offset = (int) (easset == null ? 0 : easset.x_offset * mUnit.mScale);
            int y_offset = (int) (easset == null ? 0 : easset.y_offset * mUnit.mScale);

            mImgMatrix.reset();
            float angle = edge.getAngle();
            // An asset marked flipped already holds mirrored art, so the negative scale is skipped
            // for it.
            boolean isFlippedByAsset = easset != null && easset.flipped;

            // Mirrors in the edge's local frame by negating the y scale and the y offset; for
            // example, scale 2 with asset y_offset 5 gives scale (2, -2) and start.y minus 10.
            if (mUnit.mFlipped && !isFlippedByAsset) {
                // scale: (2, 2) -> (2, -2)
                mImgMatrix.setScale(mUnit.mScale, -mUnit.mScale);
                mImgMatrix.postTranslate(edge.mStart.x + x_offset, edge.mStart.y - y_offset);
            } else {
                mImgMatrix.setScale(mUnit.mScale, mUnit.mScale);
                mImgMatrix.postTranslate(edge.mStart.x + x_offset, edge.mStart.y + y_offset);
            }

            // The rotation comes after the mirror, so the mirror is across the edge direction
            // rather than the screen axis.
            mImgMatrix.postRotate(angle, edge.mStart.x, edge.mStart.y);
            mImgMatrix.postConcat(svgMatrix);
            canvas.setMatrix(mImgMatrix);
            if (easset != null) {
                // The bitmap is drawn at the local origin; its placement comes entirely from the
                // matrix.
                canvas.drawBitmap(easset.bitmap, 0, 0, paint);
            }
            // Per-edge hook that runs with the edge matrix still set; the base version draws
            // nothing.
            drawOverlay(canvas, paint);
        }

        if (isAlpha)
            canvas.restore();
        // Restored before the markers, so those are drawn with the canvas's outer matrix rather
        // than the last edge's.
        canvas.restore();

        // Clears the filter so the caller's shared paint isn't left pale.
        paint.setColorFilter(null);

        if (!export) {
            // Master point display takes precedence over the base point; only vacant master points
            // get green circles of radius 25.
            if (mUnit.mExposeMPoints && mUnit.mMasterPoints != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor("#56e8a4"));
                paint.setAlpha(170);
                for (UPoint mp : mUnit.mMasterPoints) {
                    if (mp.isVacant()) {
                        canvas.drawCircle(mp.x, mp.y, 25, paint);
                    }
                }
            } else if (mUnit.mExposeSPoint) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor("#ff5000"));
                paint.setAlpha(170);
                canvas.drawCircle(mUnit.getBasePoint().x, mUnit.getBasePoint().y, 25, paint);
            }
            // Alpha goes back to full opacity, but the FILL style stays on the paint.
            paint.setAlpha(255);
        }
    }

    @Override
    public ColorFilter addColorFilter() {
        boolean lockExceptOn = !TextUtils.isEmpty(mScene.getUnlockedUnitName());
        boolean appliedTo = lockExceptOn && !mUnit.getRootMaster().getName().equals(mScene.getUnlockedUnitName());
        return appliedTo ? GraphicUtils.sPaleFilter : null;
    }
}
