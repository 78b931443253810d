package ru.prinoto.stickman.editor2.skeleton;

/**
 * An edge not yet attached to the unit. Its two points are its own until EditUnit.tryAttach hangs
 * it on a unit point.
 */
public class FreeEdge extends EditEdge {

	public FreeEdge() {
	}

	public void setPoints(EditPoint start, EditPoint end) {
		mStart = start;
		mEnd = end;
		updateBb();
	}
}
