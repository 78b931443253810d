package ru.prinoto.stickman.editor2.skeleton;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The item being edited: points hanging on each other from one base point, one edge per non-base
 * point (from its parent to it), and the free edges not attached yet. mEdges is kept in drawing
 * order, which the edge weights record.
 */
public class EditUnit {

	public List<EditPoint> mPoints = new LinkedList<EditPoint>();
	public List<EditEdge> mEdges = new LinkedList<EditEdge>();
	public List<EditEdge> mFreeEdges = new LinkedList<EditEdge>();
	public EditEdge mActiveEdge;
	public UnitMeta mMeta = new UnitMeta();
	public String mName;

	/**
	 * A unit with only its base point at (0, 0); withEdge also hangs one bone on it.
	 */
	public static EditUnit makeInitUnit(boolean withEdge) {
		EditUnit unit = new EditUnit();
		unit.addBasePoint();
		if (withEdge) {
			unit.addPointWithEdge(unit.getBasePoint());
		}
		return unit;
	}

	private void addBasePoint() {
		EditPoint base = new EditPoint(0, 0);
		base.setId(0);
		base.setBase(true);
		base.setOwnUnit(this);
		mPoints.add(base);
	}

	/**
	 * Back to the initial unit: the base point only.
	 */
	public void reset() {
		clear();
		mMeta = new UnitMeta();
		addBasePoint();
	}

	/**
	 * Removes every point and edge, the base point too.
	 */
	public void clear() {
		mPoints.clear();
		mEdges.clear();
		mFreeEdges.clear();
		mActiveEdge = null;
	}

	public EditPoint getBasePoint() {
		for (EditPoint p : mPoints) {
			if (p.isBase()) {
				return p;
			}
		}
		return null;
	}

	private EditPoint findPointById(int id) {
		for (EditPoint p : mPoints) {
			if (p.getId() == id) {
				return p;
			}
		}
		return null;
	}

	private int nextPointId() {
		int max = -1;
		for (EditPoint p : mPoints) {
			max = Math.max(max, p.getId());
		}
		return max + 1;
	}

	/**
	 * Hangs a new point on parent, DEFAULT_LEN to the right of it, with the edge to it drawn on top
	 * of the others.
	 */
	public EditPoint addPointWithEdge(EditPoint parent) {
		EditPoint point = new EditPoint(parent.x + BonePicture.DEFAULT_LEN, parent.y);
		point.setId(nextPointId());
		point.mParentId = parent.getId();
		point.setOwnUnit(this);
		mPoints.add(point);

		EditEdge edge = new EditEdge();
		edge.mStart = parent;
		edge.mEnd = point;
		mEdges.add(edge);
		autoAssignWeights();
		edge.updateBb();
		return point;
	}

	/**
	 * Builds the edges from the parent ids after the points were read.
	 */
	public void updateInternalState() {
		mEdges.clear();
		mActiveEdge = null;
		for (EditPoint p : mPoints) {
			p.setOwnUnit(this);
		}
		for (EditPoint p : mPoints) {
			if (p.isBase()) {
				continue;
			}
			EditEdge edge = new EditEdge();
			edge.mStart = findPointById(p.mParentId);
			edge.mEnd = p;
			mEdges.add(edge);
		}
		autoAssignWeights();
		updateAssets();
	}

	/**
	 * Re-reads the pictures of all edges and places them.
	 */
	public void updateAssets() {
		for (EditEdge edge : mEdges) {
			edge.updateBb();
		}
		for (EditEdge edge : mFreeEdges) {
			edge.updateBb();
		}
	}

	public EditEdge findEdgeByPointsId(int start, int end) {
		for (EditEdge edge : mEdges) {
			if (edge.mStart.getId() == start && edge.mEnd.getId() == end) {
				return edge;
			}
		}
		return null;
	}

	/**
	 * The edge ending in point, or null for the base point (and for null).
	 */
	public EditEdge getUpperEdgeOf(EditPoint point) {
		if (point == null) {
			return null;
		}
		for (EditEdge edge : mEdges) {
			if (edge.mEnd == point) {
				return edge;
			}
		}
		return null;
	}

	/**
	 * Every edge below point, at any depth.
	 */
	public Set<EditEdge> getAllBottomEdgesOf(EditPoint point) {
		Set<EditEdge> result = new HashSet<EditEdge>();
		LinkedList<EditPoint> queue = new LinkedList<EditPoint>();
		queue.add(point);
		while (!queue.isEmpty()) {
			EditPoint p = queue.removeFirst();
			for (EditEdge edge : mEdges) {
				if (edge.mStart == p && result.add(edge)) {
					queue.add(edge.mEnd);
				}
			}
		}
		return result;
	}

	/**
	 * Puts point at (x, y); the points below it move with it, so the bones below keep their shape.
	 * Moving the base point moves the whole unit.
	 */
	public void move(EditPoint point, float x, float y) {
		float dx = x - point.x;
		float dy = y - point.y;
		if (point.isBase()) {
			moveWhole(dx, dy);
			return;
		}
		point.x += dx;
		point.y += dy;
		for (EditEdge edge : getAllBottomEdgesOf(point)) {
			edge.mEnd.x += dx;
			edge.mEnd.y += dy;
		}
	}

	public void moveWhole(float dx, float dy) {
		for (EditPoint p : mPoints) {
			p.x += dx;
			p.y += dy;
		}
	}

	/**
	 * Removes the point with everything hanging on it. The base point stays.
	 */
	public void deletePoint(EditPoint point) {
		if (point == null || point.isBase()) {
			return;
		}
		Set<EditEdge> removed = getAllBottomEdgesOf(point);
		EditEdge upper = getUpperEdgeOf(point);
		if (upper != null) {
			removed.add(upper);
		}
		for (EditEdge edge : removed) {
			mPoints.remove(edge.mEnd);
		}
		mPoints.remove(point);
		mEdges.removeAll(removed);
		if (removed.contains(mActiveEdge)) {
			mActiveEdge = null;
		}
		autoAssignWeights();
	}

	/**
	 * Takes edge out of the unit together with its end point; what hung on that point is removed.
	 * The edge gets a start point of its own, so it can live as a free edge.
	 */
	public void detach(EditEdge edge) {
		for (EditEdge below : getAllBottomEdgesOf(edge.mEnd)) {
			mPoints.remove(below.mEnd);
			mEdges.remove(below);
		}
		mEdges.remove(edge);
		mPoints.remove(edge.mEnd);
		edge.mStart = new EditPoint(edge.mStart.x, edge.mStart.y);
		if (mActiveEdge == edge) {
			mActiveEdge = null;
		}
		autoAssignWeights();
	}

	/**
	 * Hangs a free edge on the unit point nearest to its start, if that point is within
	 * EditView.CAPTURE_RAD. The edge is then drawn on top of the others.
	 *
	 * @return true if attached; the caller removes it from the free edges.
	 */
	public boolean tryAttach(EditEdge free) {
		EditPoint nearest = null;
		for (EditPoint p : mPoints) {
			if (nearest == null || p.distance(free.mStart.x, free.mStart.y) < nearest.distance(free.mStart.x, free.mStart.y)) {
				nearest = p;
			}
		}
		if (nearest == null || nearest.distance(free.mStart.x, free.mStart.y) >= EditView.CAPTURE_RAD) {
			return false;
		}

		EditPoint end = free.mEnd;
		// keep an id given beforehand unless another point already has it
		if (end.getId() == -1 || findPointById(end.getId()) != null) {
			end.setId(nextPointId());
		}
		end.mParentId = nearest.getId();
		end.setOwnUnit(this);
		// the end keeps its place relative to the start
		end.x += nearest.x - free.mStart.x;
		end.y += nearest.y - free.mStart.y;
		free.mStart = nearest;
		mPoints.add(end);
		mEdges.add(free);
		autoAssignWeights();
		free.updateBb();
		return true;
	}

	/**
	 * Whether edge can go one step up (drawn later) or down in the drawing order.
	 */
	public boolean canMoveOrder(EditEdge edge, boolean up) {
		int i = mEdges.indexOf(edge);
		if (edge == null || i == -1) {
			return false;
		}
		return up ? i < mEdges.size() - 1 : i > 0;
	}

	public void doMoveOrder(EditEdge edge, boolean up) {
		if (!canMoveOrder(edge, up)) {
			return;
		}
		int i = mEdges.indexOf(edge);
		Collections.swap(mEdges, i, up ? i + 1 : i - 1);
		autoAssignWeights();
	}

	/**
	 * Orders mEdges by weight, lowest first. Equal weights keep their order.
	 */
	public void sortEdgesByWeights() {
		Collections.sort(mEdges, new Comparator<EditEdge>() {
			@Override
			public int compare(EditEdge a, EditEdge b) {
				return a.mWeight < b.mWeight ? -1 : (a.mWeight == b.mWeight ? 0 : 1);
			}
		});
	}

	/**
	 * Weights follow the drawing order: 0 for the first edge, 1 for the next...
	 */
	public void autoAssignWeights() {
		int i = 0;
		for (EditEdge edge : mEdges) {
			edge.mWeight = i++;
		}
	}
}
