/*
 * Turns a drag of this handle into proportional rescaling of a controlled unit. onStartMove
 * records the handle's distance from the unit's centre and the unit's current scales. Each
 * translateControlledUnit call multiplies every recorded scale by the ratio of the current
 * distance to that starting distance, applies the result to the frame, and repositions the unit's
 * slaves. updateBoundingBox places the handle just outside the unit's bounding box and caches the
 * first edge asset it finds.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.utils.MathUtils;

public class ScaleHandler extends AbstractHandler{
	
	public static Bitmap sHandlerBm;
	private Map<String, Float> mScales = new HashMap<String, Float>();
	private float mStartDistance;
	private UnitAssets.EdgeAsset mPivotAsset;
	
	public ScaleHandler(Unit controlled) {
		super(controlled.getOwnFrame());
		mControlled = controlled;
		setName("scale_handler");
		init();
	}

	@Override
	public void updateBoundingBox() {
		UPoint center = getPoints().get(0);

		UPoint[] bb = mControlled.getBoundingBox();
		// The handle sits at bb[1].x and bb[0].y, shifted by DEF_OFFSET divided by
		// sSceneMatrixMult.
		center.x = bb[1].x + DEF_OFFSET / sSceneMatrixMult;
		center.y = bb[0].y - DEF_OFFSET / sSceneMatrixMult;
		
		calculateBoundingBox();
		// Keeps the first edge that has an asset; mPivotAsset ends up null when no edge has one.
		for (UEdge edge: mControlled.getEdges()) {
			mPivotAsset = getScene().mUnitsAssets.getDrawable(
					mControlled.getName(), edge.mStart.getId(), edge.mEnd.getId(), mControlled.mFlipped);
			if (mPivotAsset != null) break;
		}
	}
	
	@Override
	public Bitmap getBitmap() {
		return sHandlerBm;
	}

	@Override
	protected void translateControlledUnit(float x, float y) {
		float[] cCenter = getControlledCenter();
		UPoint base = getBasePoint();
		// onStartMove must have run first, because mStartDistance and mScales come from it.
		float currentDistance = MathUtils.getLength(cCenter[0], cCenter[1], base.x, base.y);
		float ratio = currentDistance / mStartDistance;
		
		// Scales are rebuilt from the snapshot taken at drag start, so repeated calls don't
		// compound. For example, start distance 100, current 150, ratio 1.5: a recorded scale of
		// 0.8 becomes 1.2.
		Map<String, Float> newScales = new HashMap<String, Float>();
		for (Map.Entry<String, Float> entry : mScales.entrySet()) {
			newScales.put(entry.getKey(), entry.getValue() * ratio);
		}
		
		getOwnFrame().doScale(newScales);
		
		for (Unit slave: mControlled.getAllSlaves()){
			slave.adjustSlavePosition();
		}
	}
	
	@Override
	public void onStartMove() {
		mControlled.onStartMove();

		float[] cCenter = getControlledCenter();
		UPoint base = getBasePoint();
		mStartDistance = MathUtils.getLength(cCenter[0], cCenter[1], base.x, base.y);
		mScales = mControlled.getAllScales();
		// Other handles stay hidden for the whole drag; onFinishMove shows them again after
		// recomputing the bounding boxes.
		mControlled.setHandlersVisibility(false);
	}
	
	@Override
	public void onFinishMove() {
		mControlled.onFinishMove();
		mControlled.calculateBoundingBox();
		updateBoundingBox();
		mControlled.setHandlersVisibility(true);
	}
}
