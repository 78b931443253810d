package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed smooth curve through a list of points. Each stretch between two neighbouring points is
 * a cubic Bezier whose control points follow the direction of the points around it, so the curve
 * passes through every point without corners.
 */
public class BezierCurve {

	/**
	 * Steps per stretch when looking for the stretch nearest to a touch.
	 */
	private static final int SAMPLES = 16;

	public List<PointF> mPoints = new ArrayList<PointF>();

	private BoundingBox mBb = new BoundingBox(this);

	/**
	 * An upright oval of eight points, centred on centerX, from top down to top + height. It is
	 * three quarters as wide as high, about the shape of a face.
	 */
	public static BezierCurve makeOval(int centerX, float top, float height) {
		BezierCurve curve = new BezierCurve();
		float ry = height / 2;
		float rx = ry * 3 / 4;
		float cy = top + ry;
		for (int i = 0; i < 8; ++i) {
			double a = Math.PI * 2 * i / 8;
			curve.mPoints.add(new PointF((float) (centerX + rx * Math.cos(a)), (float) (cy + ry * Math.sin(a))));
		}
		return curve;
	}

	public BoundingBox getBb() {
		return mBb;
	}

	/**
	 * The closed outline. Empty when there are no points.
	 */
	public Path getPath() {
		Path path = new Path();
		int n = mPoints.size();
		if (n == 0) {
			return path;
		}
		PointF first = mPoints.get(0);
		path.moveTo(first.x, first.y);
		float[] c = new float[4];
		for (int i = 0; i < n; ++i) {
			controls(i, c);
			PointF end = point(i + 1);
			path.cubicTo(c[0], c[1], c[2], c[3], end.x, end.y);
		}
		path.close();
		return path;
	}

	/**
	 * Index of the point within radius of (x, y), the nearest one if several are; -1 if none.
	 */
	public int findPoint(float x, float y, float radius) {
		int found = -1;
		float best = radius;
		for (int i = 0; i < mPoints.size(); ++i) {
			PointF p = mPoints.get(i);
			float d = (float) Math.hypot(p.x - x, p.y - y);
			if (d <= best) {
				best = d;
				found = i;
			}
		}
		return found;
	}

	/**
	 * Index of the point that starts the stretch passing within radius of (x, y); -1 if none.
	 */
	public int findSegment(float x, float y, float radius) {
		int found = -1;
		float best = radius;
		float[] c = new float[4];
		for (int i = 0; i < mPoints.size(); ++i) {
			PointF a = point(i);
			PointF b = point(i + 1);
			controls(i, c);
			for (int s = 1; s < SAMPLES; ++s) {
				float t = s / (float) SAMPLES;
				float u = 1 - t;
				float px = u * u * u * a.x + 3 * u * u * t * c[0] + 3 * u * t * t * c[2] + t * t * t * b.x;
				float py = u * u * u * a.y + 3 * u * u * t * c[1] + 3 * u * t * t * c[3] + t * t * t * b.y;
				float d = (float) Math.hypot(px - x, py - y);
				if (d <= best) {
					best = d;
					found = i;
				}
			}
		}
		return found;
	}

	private PointF point(int i) {
		int n = mPoints.size();
		return mPoints.get(((i % n) + n) % n);
	}

	/**
	 * Control points of the stretch from point i to point i + 1, as x1, y1, x2, y2.
	 */
	private void controls(int i, float[] out) {
		PointF p0 = point(i - 1);
		PointF p1 = point(i);
		PointF p2 = point(i + 1);
		PointF p3 = point(i + 2);
		out[0] = p1.x + (p2.x - p0.x) / 6;
		out[1] = p1.y + (p2.y - p0.y) / 6;
		out[2] = p2.x - (p3.x - p1.x) / 6;
		out[3] = p2.y - (p3.y - p1.y) / 6;
	}
}
