/*
 * On-screen handle that rotates a unit about its centre. At the start of a drag it records the
 * angle between the unit's first edge and the line from the centre to the handle. On each move it
 * rotates the unit so that angle stays as it was at the start.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import ru.prinoto.stickman.utils.MathUtils;

public class RotateHandler extends AbstractHandler {
	
	public static Bitmap sHandlerBm;
	private Matrix mRotMatrix = new Matrix();
	
	/**
	 * Pivot-edge angle minus handler angle, in the units MathUtils.getAngle returns, captured in
	 * onStartMove.
	 */
	private float mConstAngleDiff;
 
	public RotateHandler(Unit controlled) {
		super(controlled.getOwnFrame());
		mControlled = controlled;
		setName("rotate_handler");
		init();
	}
	
	@Override
	public void updateBoundingBox() {
		UPoint center = getPoints().get(0);
		UPoint[] cntrlBB = mControlled.getBoundingBox();
		
		// Placed diagonally outside the first corner, the same gap off on both axes.
		center.x = cntrlBB[0].x - DEF_OFFSET / sSceneMatrixMult;
		center.y = cntrlBB[0].y - DEF_OFFSET / sSceneMatrixMult;
		
		calculateBoundingBox();
	}
	
	@Override
	public Bitmap getBitmap() {
		return sHandlerBm;
	}
	
	@Override
	protected void translateControlledUnit(float dx, float dy) {
		UPoint handlerPoint = getBasePoint();
		mRotMatrix.reset();
		float[] cCenter = getControlledCenter();
		float handlerAngle = (float)MathUtils.getAngle(cCenter[0], cCenter[1], handlerPoint.x, handlerPoint.y);
		
		// keep the angle between the pivot edge and the handler as it was at the start of the move
		UEdge pivot = mControlled.getEdges().get(0);
		double pivotAngle = MathUtils.getAngle(pivot.mStart.x, pivot.mStart.y, pivot.mEnd.x, pivot.mEnd.y);
		// Math.toDegrees treats the angles as radians. For example, a start difference of 0.5 with
		// a pivot angle of 1.0 and a handler angle now 0.7 gives a current difference of 0.3, so
		// the unit turns by 0.2 rad, about 11.46 degrees.
		mControlled.rotateUnit(
				(float)Math.toDegrees(mConstAngleDiff - (pivotAngle - handlerAngle)), 
				cCenter[0], cCenter[1]);
	}
	
	@Override
	public void onStartMove() {
		mControlled.onStartMove();

		float[] cCenter = getControlledCenter();
		UPoint handlerPoint = getBasePoint();
		// Must run before any translateControlledUnit call, which compares against the difference
		// stored here.
		float handlerAngle = (float)MathUtils.getAngle(cCenter[0], cCenter[1], handlerPoint.x, handlerPoint.y);
		
		UEdge pivot = mControlled.getEdges().get(0);
		float pivotAngle = (float)MathUtils.getAngle(pivot.mStart.x, pivot.mStart.y, pivot.mEnd.x, pivot.mEnd.y);
		
		mConstAngleDiff = pivotAngle - handlerAngle;
		mControlled.setHandlersVisibility(false);
	}
	
	@Override
	public void onFinishMove() {
		mControlled.onFinishMove();
		updateBoundingBox();
		mControlled.setHandlersVisibility(true);
	}
}
