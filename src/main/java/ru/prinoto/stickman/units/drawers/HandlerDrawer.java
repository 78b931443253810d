/*
 * Draws an AbstractHandler as a bitmap centred on the handler's first point. The bitmap is scaled
 * by the inverse of the scene matrix multiplier. The skeleton and update steps do nothing, and the
 * bounding box is drawn as a plain rectangle plus an anchor circle.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.utils.MatrixUtils;
import ru.prinoto.stickman.widgets.StickmanView;

public class HandlerDrawer extends AbstractDrawer {

  private AbstractHandler mHandlerUnit;

  /**
   * Hides AbstractDrawer.mImgMatrix; draw in this class uses this field only.
   */
  protected Matrix mImgMatrix = new Matrix();

  public HandlerDrawer(AbstractHandler unit) {
    mHandlerUnit = unit;
  }

  @Override
  public void update() {


  }

  @Override
  public void drawSkeleton(Canvas canvas, Paint paint, boolean simple, StickmanView sv) {

  }


  @Override
  public void draw(Canvas canvas, Paint paint, Matrix svgMatrix, boolean fullMode) {
    paint.setColorFilter(null);

    // Draws only when the handler is visible and fullMode is false.
    if (mHandlerUnit.mIsVisible && !fullMode) {
      UPoint p0 = mHandlerUnit.getPoints().get(0);

      mImgMatrix.reset();
      // The multiplier is written to a static field on AbstractHandler, so the most recent draw
      // sets the value other code reads.
      AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(svgMatrix);
      mImgMatrix.setScale(1/AbstractHandler.sSceneMatrixMult, 1/AbstractHandler.sSceneMatrixMult);

      Bitmap bm = mHandlerUnit.getBitmap();
      // Shifts by half the scaled bitmap width; for example, a 64-pixel bitmap at multiplier 2
      // becomes 32 wide and is moved back 16 from p0.
      mImgMatrix.postTranslate(p0.x - mHandlerUnit.getBitmap().getWidth() / AbstractHandler.sSceneMatrixMult/2,
              p0.y - mHandlerUnit.getBitmap().getWidth() / AbstractHandler.sSceneMatrixMult/2);

      canvas.drawBitmap(bm, mImgMatrix, paint);
    }
  }

  @Override
  public void drawBoundingBox(Canvas canvas, Paint paint) {
    // Leaves the caller's paint in STROKE style after returning.
    paint.setStyle(Paint.Style.STROKE);
    RectF rect = new RectF();
    UPoint [] bb = mHandlerUnit.getBoundingBox();
    rect.set(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
    canvas.drawRect(rect, paint);

    // A circle of radius 10 marks the first point.
    canvas.drawCircle(mHandlerUnit.getPoints().get(0).x, mHandlerUnit.getPoints().get(0).y, 10, paint);
  }

}
