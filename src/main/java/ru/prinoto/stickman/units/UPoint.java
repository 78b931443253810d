package ru.prinoto.stickman.units;

import java.util.ArrayList;
import java.util.List;

/**
 * A joint of a unit. A non-base point hangs on its parent (mParentId), the base point has none.
 * mAttachable is 0 for a plain point, 1 for a master point slaves can hang on and 2 for a base
 * point that can hang on a master. An attached master and slave base point at each other, and each
 * keeps the partner's id and unit name so the link can be rebuilt after cloning or loading.
 */
public class UPoint implements Cloneable {

	public float x;
	public float y;

	public int id = -1;
	public int mParentId = -1;
	public boolean mFixed = false;
	public String mSemanticName;

	public int mAttachable = 0;
	public int mAttachedId = -1;
	public String mAttachedUnitName;

	/** Points below this one in its unit, at any depth. Filled by Unit.setParentsAndDescendants */
	public List<UPoint> mDescendants = new ArrayList<UPoint>();

	private boolean mIsBase = false;
	private boolean mSelected = false;
	private UPoint mParent;
	private UPoint mAttached;
	private Unit mOwnUnit;

	public UPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Copies the coordinates only.
	 */
	public UPoint(UPoint src) {
		this(src.x, src.y);
	}

	/**
	 * Shallow copy: owner, parent and attached partner stay the same objects, and the caller
	 * rebinds them. The descendants list is new and empty.
	 */
	@Override
	public UPoint clone() throws CloneNotSupportedException {
		UPoint p = (UPoint) super.clone();
		p.mDescendants = new ArrayList<UPoint>();
		return p;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isBase() {
		return mIsBase;
	}

	public void setBase(boolean base) {
		mIsBase = base;
	}

	public boolean isFixed() {
		return mFixed;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public Unit getHostUnit() {
		return mOwnUnit;
	}

	public void setOwnUnit(Unit unit) {
		mOwnUnit = unit;
	}

	public UPoint getParent() {
		return mParent;
	}

	public void setParent(UPoint parent) {
		mParent = parent;
	}

	/**
	 * True when p is this point's parent, grandparent and so on. A point is not its own descendant.
	 */
	public boolean isDescendantOf(UPoint p) {
		UPoint cur = mParent;
		while (cur != null) {
			if (cur == p) {
				return true;
			}
			cur = cur.mParent;
		}
		return false;
	}

	public UPoint getAttached() {
		return mAttached;
	}

	/**
	 * Links this point to p, or unlinks it with null. Only this side is changed; the caller links
	 * the partner too.
	 */
	public void setAttached(UPoint p) {
		mAttached = p;
		if (p == null) {
			mAttachedId = -1;
			mAttachedUnitName = null;
		} else {
			mAttachedId = p.getId();
			mAttachedUnitName = p.getHostUnit().getName();
		}
	}

	/**
	 * A master point that holds no slave.
	 */
	public boolean isVacant() {
		return mAttachable == 1 && mAttached == null;
	}

	public boolean hasSlave() {
		return mAttachable == 1 && mAttached != null;
	}

	public Unit getSlave() {
		return hasSlave() ? mAttached.getHostUnit() : null;
	}

	/**
	 * Unlinks the slave hanging on this master point; both stay where they are.
	 */
	public void releaseSlave() {
		if (hasSlave()) {
			mAttached.setAttached(null);
			setAttached(null);
		}
	}

	public void add(UPoint p) {
		x += p.x;
		y += p.y;
	}

	public void copyCoordFrom(UPoint p) {
		x = p.x;
		y = p.y;
	}

	public float distance(UPoint p) {
		return (float) Math.hypot(p.x - x, p.y - y);
	}
}
