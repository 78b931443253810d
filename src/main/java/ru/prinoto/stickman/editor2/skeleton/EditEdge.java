package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A bone from mStart to mEnd with the picture drawn along it. The picture is placed the way the
 * scene draws an item's edge asset: its pad point (mXPad, mYPad) sits on mStart, and its bone line,
 * which runs along +x from the pad, is turned to the edge direction. The picture is not stretched.
 */
public class EditEdge {

	public EditPoint mStart;
	public EditPoint mEnd;

	/**
	 * Drawing order: edges with bigger weights are drawn over the others.
	 */
	public int mWeight = 0;

	public BonePicture mPicture = BonePicture.empty();
	public Matrix mBitmapMatrix = new Matrix();

	private int mPictureId = BonePicture.empty().mId;
	private RectF mBb = new RectF();

	public int getPictureId() {
		return mPictureId;
	}

	public void setPictureId(int id) {
		mPictureId = id;
		updateBb();
	}

	public int getLength() {
		return mStart.distance(mEnd.x, mEnd.y);
	}

	/**
	 * Moves the end point along the edge direction (along +x for a zero length edge).
	 */
	public void setLength(int length) {
		float cur = MathUtils.getLength(mStart.x, mStart.y, mEnd.x, mEnd.y);
		if (cur == 0) {
			mEnd.x = mStart.x + length;
			mEnd.y = mStart.y;
		} else {
			mEnd.x = mStart.x + (mEnd.x - mStart.x) * length / cur;
			mEnd.y = mStart.y + (mEnd.y - mStart.y) * length / cur;
		}
		updateBb();
	}

	/**
	 * Places the start point at (x, y); the end point keeps its place relative to the start.
	 */
	public void move(float x, float y) {
		float dx = x - mStart.x;
		float dy = y - mStart.y;
		mStart.x += dx;
		mStart.y += dy;
		mEnd.x += dx;
		mEnd.y += dy;
	}

	public void moveEndPoint(float x, float y) {
		mEnd.x = x;
		mEnd.y = y;
	}

	public RectF getBoundingBox() {
		return new RectF(mBb);
	}

	/**
	 * Takes the current picture of the drawing scene and recomputes the picture matrix and the
	 * bounding box (the edge line plus the placed picture).
	 */
	public void updateBb() {
		mPicture = UnitDrawingScene.getInstance().getPictureById(mPictureId, true);

		float angle = (float) Math.toDegrees(Math.atan2(mEnd.y - mStart.y, mEnd.x - mStart.x));
		mBitmapMatrix.setTranslate(mStart.x - mPicture.mXPad, mStart.y - mPicture.mYPad);
		mBitmapMatrix.postRotate(angle, mStart.x, mStart.y);

		mBb.set(Math.min(mStart.x, mEnd.x), Math.min(mStart.y, mEnd.y),
				Math.max(mStart.x, mEnd.x), Math.max(mStart.y, mEnd.y));
		if (mPicture.mBitmap != null) {
			RectF pic = new RectF(0, 0, mPicture.mBitmap.getWidth(), mPicture.mBitmap.getHeight());
			mBitmapMatrix.mapRect(pic);
			mBb.union(pic);
		}
	}
}
