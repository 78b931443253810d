package ru.prinoto.stickman.editor2.skeleton;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Undo for the skeleton editor: writeUndo keeps a copy of the unit (points, edges with their
 * pictures and order, free edges, meta), undo puts the last copy back into the unit.
 */
public class UndoEditManager {

	private LinkedList<EditUnit> mStack = new LinkedList<EditUnit>();

	public void writeUndo(EditUnit unit) {
		EditUnit copy = new EditUnit();
		copyUnit(unit, copy);
		mStack.push(copy);
	}

	public void undo(EditUnit unit) {
		if (mStack.isEmpty()) {
			return;
		}
		copyUnit(mStack.pop(), unit);
		unit.updateAssets();
	}

	public boolean isUndoAvailable() {
		return !mStack.isEmpty();
	}

	public void cleanUndo() {
		mStack.clear();
	}

	/**
	 * Replaces the contents of dst with a copy of src. The active edge is not kept.
	 */
	private static void copyUnit(EditUnit src, EditUnit dst) {
		Map<EditPoint, EditPoint> copies = new HashMap<EditPoint, EditPoint>();
		dst.clear();
		dst.mName = src.mName;
		dst.mMeta = new UnitMeta();
		dst.mMeta.set(src.mMeta);

		for (EditPoint p : src.mPoints) {
			EditPoint c = copyPoint(p, copies);
			c.setOwnUnit(dst);
			dst.mPoints.add(c);
		}
		for (EditEdge e : src.mEdges) {
			dst.mEdges.add(copyEdge(e, new EditEdge(), copies));
		}
		for (EditEdge e : src.mFreeEdges) {
			dst.mFreeEdges.add(copyEdge(e, new FreeEdge(), copies));
		}
	}

	private static EditPoint copyPoint(EditPoint p, Map<EditPoint, EditPoint> copies) {
		EditPoint c = copies.get(p);
		if (c == null) {
			c = new EditPoint(p.x, p.y);
			c.setId(p.getId());
			c.mParentId = p.mParentId;
			c.mFixed = p.mFixed;
			c.mAttachable = p.mAttachable;
			c.setBase(p.isBase());
			c.setOwnUnit(p.getOwnUnit());
			copies.put(p, c);
		}
		return c;
	}

	private static EditEdge copyEdge(EditEdge e, EditEdge c, Map<EditPoint, EditPoint> copies) {
		c.mStart = copyPoint(e.mStart, copies);
		c.mEnd = copyPoint(e.mEnd, copies);
		c.mWeight = e.mWeight;
		c.setPictureId(e.getPictureId());
		return c;
	}
}
