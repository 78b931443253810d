package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * Edits the points of a Bezier command: a touch on a point drags it, a touch on the curve between
 * two points puts a new point there and drags that one. Touches elsewhere are not taken.
 */
public class BezierTool {

	public BezierCommand mCommand;

	private int mDragged = -1;

	public void startEditCommand(BezierCommand command) {
		mCommand = command;
		mDragged = -1;
	}

	/**
	 * Takes one touch event in curve coordinates. radius is how far from a point or the curve a
	 * touch may land. Returns false when a touch starts away from the curve, so the gesture is
	 * left to others.
	 */
	public boolean onTouch(int action, float x, float y, float radius) {
		if (mCommand == null) {
			return false;
		}
		BezierCurve curve = mCommand.mCurve;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mDragged = curve.findPoint(x, y, radius);
			if (mDragged < 0) {
				int segment = curve.findSegment(x, y, radius);
				if (segment < 0) {
					return false;
				}
				mDragged = segment + 1;
				curve.mPoints.add(mDragged, new PointF(x, y));
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDragged < 0) {
				return false;
			}
			curve.mPoints.get(mDragged).set(x, y);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean was = mDragged >= 0;
			mDragged = -1;
			return was;
		}
		return false;
	}

	/**
	 * Draws the points of the edited command as dots, the dragged one larger.
	 */
	public void draw(Canvas canvas, Paint paint, float radius) {
		if (mCommand == null) {
			return;
		}
		for (int i = 0; i < mCommand.mCurve.mPoints.size(); ++i) {
			PointF p = mCommand.mCurve.mPoints.get(i);
			canvas.drawCircle(p.x, p.y, i == mDragged ? radius / 2 : radius / 3, paint);
		}
	}
}
