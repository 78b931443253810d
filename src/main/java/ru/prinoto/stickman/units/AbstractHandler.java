/*
 * Base for on-scene handles that act on a controlled unit. Each handle has one fixed base point
 * and a square bounding box. Its moves are passed to the subclass's translateControlledUnit, and
 * handler creation, removal and slave exposure go straight to mControlled, which must be set
 * before those calls.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Menu;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.HandlerDrawer;
import ru.prinoto.stickman.utils.Constants;

public abstract class AbstractHandler extends  Unit {
	public static float sSceneMatrixMult = 1;
	public static final int DEF_OFFSET =    80;
	
	public boolean mIsVisible = true;
	
	static {
		// Runs once, when the class is first loaded, and fills the subclasses' shared bitmaps.
		// StickmanApp.sInstance must already be set by then.
		RotateHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.rotator);
		ScaleHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.scaler);
		MoveHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.mover);
	}
	
	protected Unit mControlled;
	
	public AbstractHandler(Frame frame) {
		super(frame);
	}
	
	protected void init() {
		// The single base point sits at the handle's origin and has id 0. It is marked fixed, base
		// and owned by this handle.
		UPoint base = new UPoint(0, 0);
		base.mFixed = true;
		base.setId(0);
		base.setBase(true);
		base.setOwnUnit(this);
		addPoint(base);
		updateBoundingBox();
		mType = UnitsFactory.TYPE.HANDLER;
	}
	
	@Override
	public float[] moveUnit(UPoint capturedPoint, float x, float y, boolean slavesToo) {
	    // Slaves are never moved with a handle, whatever the caller passes. The zero delta then
	    // asks the subclass to resync the controlled unit.
	    float[] ret = super.moveUnit(capturedPoint, x, y, false);
	    translateControlledUnit(0, 0);
	    return ret;
	};
	
	protected abstract void translateControlledUnit(float x, float y);
	
	@Override
	public void move(UPoint pPoint, float x, float y) {
		// The deltas are taken before super.move, so they measure from the point's position before
		// the move.
		float xd = x - pPoint.x;
		float yd = y - pPoint.y;
		super.move(pPoint, x, y);
		translateControlledUnit(xd, yd);
	};
	
	@Override
	public void calculateBoundingBox() {
		// Half the side of the box. With sSceneMatrixMult 1 this is scale(80 / 1 / 2) = scale(40),
		// and with 2 it is scale(20), so a larger multiplier gives a smaller box in scene units.
		float hsize = ScrProps.scale(DEF_OFFSET / sSceneMatrixMult / 2);
		UPoint base = getBasePoint();
		mBoundingBox = new UPoint[] {
				new UPoint(base.x - hsize, base.y - hsize), 
				new UPoint(base.x + hsize, base.y + hsize)};
	}

	protected float[] getControlledCenter() {
		UPoint center = mControlled.getCenter();
		return new float[] {center.x, center.y};
	}
	
	public Unit getOwner() {
		return mControlled;
	}
	
	/**
	 * Stub
	 */
	@Override
	public void select() {
		
	}
	
	/**
	 * Stub
	 */
	@Override
	public void unselect() {
		
	}
	
	@Override
	public AbstractDrawer getDrawer() {
		if (mUnitDrawer == null) {
			mUnitDrawer = new HandlerDrawer(this);
		}
		return mUnitDrawer;
	};
	
	@Override
	public void createHandler() {
		mControlled.createHandler();
	}
	
	@Override
	public void removeHandlers() {
		mControlled.removeHandlers();
	}
	
	@Override
	public boolean isHandler() {
		return true;
	}
	
	@Override
	public Unit getControlled() {
		return mControlled;
	}
	public abstract Bitmap getBitmap();

	/**
	 * Handles contribute no menu items and ignore deletion requests.
	 */
	@Override
	public void addMenuItems(Context ctx, Menu menu, Constants.MenuType type, UPoint selectedPoint) {
	}
	@Override
	public void deleteItself() {
	}
	
	@Override
	public void exposeSlavePoint(boolean yes) {
		mControlled.exposeSlavePoint(yes);
	}
}
