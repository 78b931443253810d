/*
 * On-screen handle that drags a whole unit: it is placed from the unit's bounding box, shifts the
 * unit by each drag delta, and hides the unit's handlers while the drag lasts.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

public class MoveHandler extends AbstractHandler {

	/**
	 * One bitmap shared by every move handler.
	 */
	public static Bitmap sHandlerBm;
	
	public MoveHandler(Unit controlled) {
		super(controlled.getOwnFrame());
		mControlled = controlled;
		setName("move_handler");
		init();
	}
	
	@Override
	public void updateBoundingBox() {
		UPoint center = getPoints().get(0);
		UPoint[] cntrlBB = mControlled.getBoundingBox();
		
		center.x = (cntrlBB[1].x + cntrlBB[0].x)/2f;
		// Centred on x between the two corners; the gap is DEF_OFFSET divided by sSceneMatrixMult,
		// so a larger multiplier gives a smaller gap in these coordinates.
		center.y = cntrlBB[1].y + DEF_OFFSET / sSceneMatrixMult;
		
		calculateBoundingBox();
	}
	
	@Override
	public Bitmap getBitmap() {
		return sHandlerBm;
	}
	
	@Override
	protected void translateControlledUnit(float dx, float dy) {
		mControlled.shift(dx, dy, /*scaled=*/true);
	}
	
	@Override
	public void onStartMove() {
		mControlled.onStartMove();
		mControlled.setHandlersVisibility(false);
	}
	
	@Override
	public void onFinishMove() {
		mControlled.onFinishMove();
		// The unit's box is recomputed first because updateBoundingBox() reads it to place the
		// handler.
		mControlled.calculateBoundingBox();
		updateBoundingBox();
		mControlled.setHandlersVisibility(true);
	}
}
