/*
 * Defines the shared base for drawers that render a Unit onto an Android Canvas. Subclasses supply
 * draw and update. drawSkeleton and drawBoundingBox give editor visuals built from mUnit's edges
 * and bounding box, so a subclass must set mUnit before those base methods run. The caller's Paint
 * is changed in place, and the base methods put stroke width back to 1 and clear the filter
 * afterwards.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

public abstract class AbstractDrawer {

  /**
   * Static, so every drawer instance uses the same Paint; UnitDrawer sets its alpha before each
   * layer save.
   */
  static Paint sAlphaPaint = new Paint();

  protected Matrix mImgMatrix = new Matrix();

  protected Unit mUnit;

  public abstract void draw(Canvas canvas, Paint paint, Matrix svgMatrix, boolean export);

  public void drawOverlay(Canvas canvas, Paint paint) {

  }

  /**
   * In simple mode the lines and all nodes are light grey; otherwise selected nodes are red and
   * the rest use the skeleton colour from settings. A point shared by two edges is drawn once per
   * edge.
   */
  public void drawSkeleton(Canvas canvas, Paint paint, boolean simple, StickmanView sv) {
    int skeletonColor = StickmanApp.getSettings().mSkeletonColor;
    int simpleColor = simple ? Color.LTGRAY : skeletonColor;
    int selColor = simple ? Color.LTGRAY : Color.RED;
    paint.setColor(simpleColor);
    paint.setStrokeWidth(2);
    paint.setColorFilter(addColorFilter());
    for (UEdge sk_edge : mUnit.getEdges()) {
      canvas.drawLine(sk_edge.mStart.x, sk_edge.mStart.y, sk_edge.mEnd.x, sk_edge.mEnd.y, paint);

      int nodeSize = getNodeSize(sk_edge.mStart);
      paint.setColor(sk_edge.mStart.isSelected() ? selColor : simpleColor);
      canvas.drawCircle(sk_edge.mStart.x, sk_edge.mStart.y, nodeSize, paint);
      nodeSize = getNodeSize(sk_edge.mEnd);
      paint.setColor(sk_edge.mEnd.isSelected() ? selColor : simpleColor);
      canvas.drawCircle(sk_edge.mEnd.x, sk_edge.mEnd.y, nodeSize, paint);
      // Puts the line colour back so the next edge's line isn't drawn in a node's selection
      // colour.
      paint.setColor(simpleColor);
    }
    paint.setStrokeWidth(1);
    paint.setColorFilter(null);
  }

  private int getNodeSize(UPoint point) {
    // Fixed points get radius 0 and so draw no visible dot; base points get 4 and other points 2.
    return point.isFixed() ? 0 : (point.isBase() ? 4 : 2);
  }

  public abstract void update();

  /**
   * Draws corner brackets instead of a full rectangle: each corner gets two legs of length len,
   * taking bbox[0] and bbox[1] as the opposite corners.
   */
  public void drawBoundingBox(Canvas canvas, Paint paint) {
    UPoint [] bbox = mUnit.getBoundingBox();
    paint.setColor(StickmanApp.getSettings().mSkeletonColor);
    paint.setStrokeWidth(2);
    // The leg length is 7 scaled by ScrProps for the screen.
    float len = ScrProps.scale(7);
    canvas.drawLine(bbox[0].x, bbox[0].y, bbox[0].x + len, bbox[0].y, paint);
    canvas.drawLine(bbox[1].x, bbox[0].y, bbox[1].x, bbox[0].y + len, paint);
    canvas.drawLine(bbox[1].x, bbox[1].y, bbox[1].x - len, bbox[1].y, paint);
    canvas.drawLine(bbox[0].x, bbox[1].y, bbox[0].x, bbox[1].y - len, paint);

    // These four lines add the second leg at each corner; the four above drew the first.
    canvas.drawLine(bbox[0].x, bbox[0].y, bbox[0].x, bbox[0].y + len, paint);
    canvas.drawLine(bbox[1].x, bbox[0].y, bbox[1].x - len, bbox[0].y, paint);
    canvas.drawLine(bbox[1].x, bbox[1].y, bbox[1].x, bbox[1].y - len, paint);
    canvas.drawLine(bbox[0].x, bbox[1].y, bbox[0].x + len, bbox[1].y, paint);

    paint.setStrokeWidth(1);
  }

  public ColorFilter addColorFilter() {
    return null;
  }
}
