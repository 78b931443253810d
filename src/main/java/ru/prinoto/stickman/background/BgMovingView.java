/*
 * Editor view that draws the current scene's background with the user's move applied and, on
 * commit, writes that move into the scene's current frame. onDraw scales by mDefaultMultiplier and
 * shifts by the constant offsets inherited from PictureMoverView before handing drawing to
 * BgDrawer. Drawing and commit both do nothing until mScene is assigned.
 */
package ru.prinoto.stickman.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;

public class BgMovingView extends PictureMoverView {

    private Matrix mOpMatrix = new Matrix();
    public Scene mScene;
    public StickmanView mStickmanView;

    public BgMovingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Only stores the bitmap and redraws, bypassing the superclass version.
        mImage = bm;
        invalidate();
    }

    /**
     * Commit changes to currentScene
     */
    @Override
    public void commit() {
        if (mScene == null) {
            return;
        }
        // Copies the values, so later gestures on mMove do not change the frame until the next
        // commit.
        mScene.currentFrame().mBgMove.set(mMove);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mScene == null) {
            return;
        }
        canvas.drawColor(Color.WHITE);

        // Scale is applied first and the offsets afterwards, so the offsets are in screen pixels;
        // setMatrix replaces the canvas's existing matrix.
        mOpMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mOpMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        canvas.setMatrix(mOpMatrix);

        BackgroundData.BgDrawer.draw(mScene.getBg(), canvas, mImagePaint, mMove, mScene, false);
    }
}
