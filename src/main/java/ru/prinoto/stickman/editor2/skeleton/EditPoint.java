package ru.prinoto.stickman.editor2.skeleton;

/**
 * A node of the edited skeleton. Every point but the base one hangs on its parent (mParentId), and
 * the edge from the parent to it is the bone.
 */
public class EditPoint {

	public float x, y;

	/**
	 * -1 until an id is given.
	 */
	public int mId = -1;

	/**
	 * Id of the point this one hangs on; -1 for the base point.
	 */
	public int mParentId = -1;

	public boolean mFixed = false;

	/**
	 * 0 common, 1 master, 2 slave
	 */
	public int mAttachable = 0;

	private boolean mIsBase = false;
	private EditUnit mOwnUnit;

	public EditPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public int distance(float px, float py) {
		return (int) MathUtils.getLength(x, y, px, py);
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public EditUnit getOwnUnit() {
		return mOwnUnit;
	}

	public void setOwnUnit(EditUnit unit) {
		mOwnUnit = unit;
	}

	public boolean isBase() {
		return mIsBase;
	}

	public void setBase(boolean base) {
		mIsBase = base;
		if (base) {
			mParentId = -1;
		}
	}
}
