package ru.prinoto.stickman.units;

import java.util.Comparator;

/**
 * A bone of a unit, from a parent point (mStart) to its child (mEnd). The edge's image is drawn
 * from mStart along the edge direction.
 */
public class UEdge {

	public UPoint mStart;
	public UPoint mEnd;

	public void setPoints(UPoint start, UPoint end) {
		mStart = start;
		mEnd = end;
	}

	public boolean doesPointBelong(UPoint p) {
		return p == mStart || p == mEnd;
	}

	/**
	 * Direction from start to end in degrees, clockwise on screen: pointing right gives 0, down 90.
	 */
	public float getAngle() {
		return (float) Math.toDegrees(Math.atan2(mEnd.y - mStart.y, mEnd.x - mStart.x));
	}

	public double getLength() {
		return Math.hypot(mEnd.x - mStart.x, mEnd.y - mStart.y);
	}

	/**
	 * Number of edges between the end point and the unit's base.
	 */
	private int getDepth() {
		int depth = 0;
		UPoint p = mEnd;
		while (p != null && !p.isBase()) {
			p = p.getParent();
			depth++;
		}
		return depth;
	}

	/**
	 * Drawing order: ascending asset weight, so heavier edges are drawn over lighter ones. The
	 * weight comes from the unit's assets, from the flipped asset when the unit is flipped; an
	 * edge without an asset weighs -1.
	 */
	public static class LayerComparator implements Comparator<UEdge> {
		@Override
		public int compare(UEdge e1, UEdge e2) {
			return weight(e1) - weight(e2);
		}

		private static int weight(UEdge e) {
			Unit unit = e.mEnd.getHostUnit();
			return unit.getScene().getEdgeWeight(SceneHelper.removeNumber(unit.getName()),
					e.mStart.getId(), e.mEnd.getId(), unit.mFlipped);
		}
	}

	/**
	 * Parents first: edges nearer to the base come before the edges hanging on them.
	 */
	public static class ProximityComparator implements Comparator<UEdge> {
		@Override
		public int compare(UEdge e1, UEdge e2) {
			return e1.getDepth() - e2.getDepth();
		}
	}
}
