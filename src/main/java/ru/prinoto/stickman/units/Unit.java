/*
 * Models one jointed figure part as a list of UPoint joints with a base point, plus edges derived
 * from each other joint to its parent, and links such units into master/slave trees: a base point
 * whose mAttachable is 2 attaches to a vacant point whose mAttachable is 1 on another unit. Moves,
 * rotations, flips and scaling change joint coordinates in place and carry slaves along, mostly
 * through the shared mOpMat matrix and the recursive applyMatrix overload. After the point list
 * changes, updateInternalState must run, so parents and descendants are set before edges are
 * linked and master points collected. The bounding box is cached from joints and edge bitmap
 * corners; updateBoundingBox recomputes it and refreshes any handlers.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.UnitDrawer;
import ru.prinoto.stickman.utils.Constants;
import ru.prinoto.stickman.utils.MathUtils;

/**
 * Units order by mArrange through compareTo, so sorting a list of units puts lower arrange values
 * first.
 */
public class Unit implements Cloneable, Comparable<Unit> {

	/**
	 * Rebuilt by findOwnMasterPoints from the points whose mAttachable is 1; it stays null until
	 * then, which getImmediateSlaves and releaseImmediateSlaves check for.
	 */
	public List<UPoint> mMasterPoints;
	
	/**
	 * Set for the whole connected group by onStartMove and cleared by onFinishMove.
	 */
	public boolean mIsMoving;
	
    private List<UPoint> mPoints = new ArrayList<UPoint>();
	/**
	 * linkEdges replaces this list with a new one, so a list obtained from getEdges before
	 * relinking no longer reflects the unit.
	 */
	private List<UEdge> mEdges = new LinkedList<UEdge>();
	
	protected boolean mIsActive = false;
	
	protected String mName;

    protected MoveHandler mMoveHandler;
    protected ScaleHandler mScaleHandler;
    protected RotateHandler mRotateHandler;
    public boolean mExposeMPoints = false;
	
	public static final int SELECTED_COLOR = Color.RED;
	public static final int DIM_COLOR = Color.LTGRAY;
		
	/**
	 * Distance in pixels that detach and detachSlaveFromPoint push a released slave along both
	 * axes.
	 */
	public static final int ATTACH_RADIUS = 25;
	
	public boolean mFlipped = false;
	
	protected int mArrange = 0;
	
	/**
	 * Cumulative scale factor: scaleBy multiplies it and normalizeScale divides it back to about
	 * 1.
	 */
	public float mScale = 1f;
		
	public float mAlpha = 1f;
	
	public int mFaceId = -1;
	
	public boolean mExposeSPoint = false;

	protected Frame mFrame;

	/**
	 * Array of 2 points that represents the bounding box of the unit.
	 */
	protected UPoint[] mBoundingBox;
	
	/**
	 * Shared by every Unit instance; each method that uses it resets it and sets a new transform
	 * before mapping any point.
	 */
	protected static Matrix mOpMat = new Matrix();
	
	/**
	 * Filled lazily by getBasePoint and cleared by setNewPoints when the point list is replaced.
	 */
	private UPoint mBasePoint;

	public UnitsFactory.TYPE mType;
	
	/**
	 * Largest bitmap offsets of the unit's assets; getRoughBoundingBox turns them into padding
	 * around the joints.
	 */
	public int mMaxXOffset = 0;
	public int mMaxYOffset = 0;
	
	protected AbstractDrawer mUnitDrawer;

    public Unit(Frame frame) {
		mFrame = frame;
		mType = UnitsFactory.TYPE.UNIT;
	}
	
	public float getScale() {
		return mScale;
	}

	public float getAlpha() {
		return mAlpha;
	}
	
	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}

	public Face getFace() {
		return getScene().findFaceById(mFaceId);
	}
	
	/**
	 * Scales by 1 / mScale about the base point without touching slaves, so mScale returns to 1 up
	 * to float rounding; with mScale 2 the points move halfway back to the base point.
	 */
	public void normalizeScale() {
		float di = 1 / mScale;
		scaleBy(di, false);
	}
	
	/**
	 * Sets an absolute scale: the unit is first normalized to 1 and then each point's offset from
	 * the base point is multiplied by the new value. Example: base at (0,0), a point at (10,0)
	 * with mScale 2 is normalized to (5,0), and doScale(3) puts it at (15,0).
	 */
	public void doScale(float scale) {
		normalizeScale();
		mScale = scale;
		UPoint bp = getBasePoint();
		for (UPoint point : getPoints()) {
			if (point == bp)
				continue;
			float x_diff = bp.x - point.x;
			float y_diff = bp.y - point.y;
			x_diff *= mScale;
			y_diff *= mScale;
			point.x = bp.x - x_diff;
			point.y = bp.y - y_diff;
		}
	}

	/**
	 * Keyed by unit name, so two units with the same name keep only the later scale.
	 */
	Map<String, Float> getAllScales() {
		Map<String, Float> scales = new HashMap<String, Float>();
		scales.put(getName(), mScale);
		for (Unit slave : getAllSlaves()) {
			scales.put(slave.getName(), slave.mScale);
		}
		return scales;
	}
	
	/**
	 * Relative scaling about the base point: each offset from the base point is multiplied by
	 * scale, e.g. a point 10 px away with scale 1.5 ends 15 px away. When firstLevelSlaves is
	 * true, every unit from getAllSlaves, at any depth, is scaled by the same factor about its own
	 * base point and then snapped back onto its master point; the result is always true.
	 */
	public boolean scaleBy(float scale, boolean firstLevelSlaves) {
		UPoint bp = getBasePoint();
		for (UPoint point : getPoints()) {
			if (point == bp)
				continue;
			float x_diff = bp.x - point.x;
			float y_diff = bp.y - point.y;
			x_diff *= scale;
			y_diff *= scale;
			point.x = bp.x - x_diff;
			point.y = bp.y - y_diff;
		}
		mScale *= scale;
		
		if (firstLevelSlaves) {
			for (Unit slave : getAllSlaves()) {
				slave.scaleBy(scale, false);
				slave.adjustSlavePosition();
			}
		}
		return true;
	}
	
	@Override
	public Unit clone() {
		// The new unit gets its settings from createInstance; points are cloned and re-owned here,
		// then parents, edges, master points and the box are rebuilt from those copies.
		Unit uclone = createInstance();
		try {
			super.clone();
			for (UPoint point : getPoints()) {
				UPoint clone = point.clone();
				clone.setOwnUnit(uclone);
				uclone.addPoint(clone);
			}

			uclone.updateInternalState();
			uclone.calculateBoundingBox();
		} catch (CloneNotSupportedException e) {}
		return uclone;
	}
		
	void findOwnMasterPoints() {
		// A fresh list on each call, so repeated calls never accumulate duplicates.
		mMasterPoints = new LinkedList<UPoint>();
		for (UPoint point : getPoints()) {
			if (point.mAttachable == 1) {
				mMasterPoints.add(point);
			}
		}
	}
	
	public Frame getOwnFrame() {
		return mFrame;
	}
	
	public void setOwnFrame(Frame frame) {
		mFrame = frame;
	}
	
	public Scene getScene() {
		return mFrame.getScene();
	}
	
	public String getName() {
		return mName;
	}

    public String getShortName() {
        return Scene.extractOwnName(mName);
    }
	
	/**
	 * Takes the text after the last '#' as the number: "arm#3" gives 3, while a name without '#'
	 * or with a non-numeric tail such as "arm#x" gives 0.
	 */
	public int getNumber() {
		int result = 0;
		if (mName.contains("#")) {
			String[] parts = mName.split("#"); 
			String numString = parts[parts.length - 1];
			try {
				result = Integer.parseInt(numString);
			} catch (NumberFormatException nfe) {}
		}
		return result;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public boolean isSelected() {
		return mIsActive;
	}
	
	public boolean isFaceable() {
		return findPointBySemanticName("head") != null;
	}

	/**
	 * unselectAll on the frame runs before this unit is marked, so selecting does not leave other
	 * units of the frame marked by this call.
	 */
	public void select() {
		mFrame.unselectAll();
		mIsActive = true;
	}
	
	public void unselect() {
		mIsActive = false;
	}
	
	public void setArrange(int arrange) {
		mArrange = arrange;
	}
	
	public int getArrange() {
		return mArrange;
	}
	
	public void exposeMasterPoints(boolean visible) {
		mExposeMPoints = visible;
	}

	public void exposeSlavePoint(boolean visible) {
		mExposeSPoint = visible;
	}
		
	/**
	 * Asset lookup keys depend on mFlipped, so edges are re-sorted by layer and the box recomputed
	 * after toggling.
	 */
	public void flipBitmaps() {
		mFlipped = !mFlipped;
		sortByLayer();
		calculateBoundingBox();
	}
	
	/**
	 * Mirrors this unit and each of its slaves about the vertical line through center.x, then
	 * re-sorts edges and refreshes the box and handlers.
	 */
	public void flip(UPoint center) {
		flipBones(center);
		flipBitmaps();
		
		for (Unit slave : getAllSlaves()) {
			slave.flipBones(center);
			slave.flipBitmaps();
		}
		sortByLayer();
		updateBoundingBox();
	}
	
	/**
	 * Mirrors x as axis + (axis - x), e.g. axis 100 turns x 80 into 120. The base point of a free
	 * unit is left in place, while an enslaved unit's base point is mirrored so it stays on its
	 * mirrored master point.
	 */
	public void flipBones(UPoint center) {
		float x_axis = center.x;
		for (UPoint point : getPoints()) {
			if (!(point.isBase()) || point.getHostUnit().isEnslaved()) {
				float dx = x_axis - point.x;
				point.x = x_axis + dx;
			}
		}
	}
	
	/**
	 * This class carries no metadata: stringMetadata returns null and setMetadata rejects any
	 * string with IllegalStateException.
	 */
	public String stringMetadata() {
		return null;
	}
	
	public void setMetadata(String metaString) {
		throw new IllegalStateException("illegal meta: " + metaString);
	}
	
	public AbstractMeta getMeta() {
		return mMeta;
	}
	
	/**
	 * Inner, non-static class, so each meta instance belongs to a Unit; the defaults read nothing
	 * and print an empty string.
	 */
	abstract public class AbstractMeta {

		void readFromString(String str){}
		
		@Override
		public String toString() {
			return "";
		}
		
	}
	
	protected AbstractMeta mMeta;
	
	/**
	 * Copies only settings such as name, flip, scale, alpha, arrange and face; points, edges,
	 * handlers and drawer are not copied here.
	 */
	public Unit createInstance() {
		Unit newUnit = new Unit(mFrame);
		newUnit.setName(mName);
		newUnit.mFlipped = mFlipped;
		newUnit.mScale = mScale;
		newUnit.mAlpha = mAlpha;
		newUnit.mArrange = mArrange;
		newUnit.mFaceId = mFaceId;
		return newUnit;
	}
	
	/**
	 * Removes the unit from the frame first. An enslaved unit frees its master point and refreshes
	 * the master's box; a free unit also deletes each unit from getAllSlaves, and each of those
	 * releases itself from its own master point.
	 */
	public void deleteItself() {
		mFrame.deleteUnit(this);
		if (isEnslaved()) {
			Unit master = getMaster();
			getMasterPoint().releaseSlave();
			master.updateBoundingBox();
		} else {
			for (Unit slave : getAllSlaves()) {
				slave.deleteItself();
			}
		}
	}
	
	public void sortByProximity() {
		Collections.sort(mEdges, new UEdge.ProximityComparator());
	}

	public void sortByLayer() {
		Collections.sort(mEdges, new UEdge.LayerComparator());
	}
	
	public List<UPoint> getPoints(){
		return mPoints;
	}
	
	public List<UEdge> getEdges(){
		return mEdges;
	}
	
	public void addPoint(UPoint point) {
		mPoints.add(point);
	}
	
	public void addEdge(UEdge edge){
		mEdges.add(edge);
	}
	
	/**
	 * Creates one edge from parent to point for each non-base point, so parents must already be
	 * set; with one base point, N points give N-1 edges.
	 */
	public void linkEdges() {
		mEdges = new LinkedList<UEdge>();
		for (UPoint point : getPoints()) {
			if (point.isBase()) {
				continue;
			}
			UEdge edge = new UEdge();
			edge.setPoints(point.getParent(), point);
			addEdge(edge);
		}
		calculateBoundingBox();
		sortByLayer();
	}

	/**
	 * All parents are set in the first pass before any descendant list is built, because the
	 * second pass asks isDescendantOf for every pair of points, which takes n squared checks.
	 */
	public void setParentsAndDescendants() {
		for (UPoint point : getPoints()) {
			if (!point.isBase()) {
				UPoint parent = findPointById(point.mParentId);
				point.setParent(parent);
			}
		}
		
		for (UPoint point : getPoints()) {
			point.mDescendants.clear();
			for (UPoint descPoint : getPoints()) {
				if (descPoint.isDescendantOf(point)) {
					point.mDescendants.add(descPoint);
				}
			}
		}
	}

	public UPoint findPointById (int id) {
		// An id of -1 fails checkState with IllegalStateException; otherwise the first point with
		// the id is returned, or null if none has it.
		Preconditions.checkState(id != -1);
		for (UPoint point : getPoints()) {
			if (point.getId() == id) {
				return point;
			}
		}
		return null;
	}
	
	public UPoint findPointBySemanticName(String semanticName) {
		for (UPoint point : getPoints()) {
			if (semanticName.equals(point.mSemanticName)) {
				return point;
			}
		}
		return null;
	}
	
	/**
	 * The first point whose isBase is true is cached; if none exists null is returned and nothing
	 * is cached, so the next call scans again.
	 */
	public UPoint getBasePoint() {
		if (mBasePoint == null) {
			for (UPoint point : getPoints()) {
				if (point.isBase()) {
					mBasePoint = point;
					return mBasePoint;
				}
			}
			return null;
		} else {
			return mBasePoint;
		}
	}
	
	/**
	 * Returns the edge that ends where the given edge starts, or null when that start is the base
	 * point or no such edge exists.
	 */
	public UEdge findParentEdge(UEdge so) {
		if (so.mStart.isBase()) {
			return null;
		}
		for (UEdge edge : getEdges()) {
			if (edge.mEnd == so.mStart) {
				return edge;
			}
		}
		return null;
	}
	
	public List<UEdge> findEdgesOfPoint(UPoint p) {
		List<UEdge> edges = new LinkedList<UEdge>();
		
		for (UEdge edge : getEdges()) {
			if (edge.mStart == p || edge.mEnd == p) {
				edges.add(edge);
			}
		}
		return edges;
	}
	
	/**
	 * Matches an edge in either direction, so (2,5) and (5,2) find the same edge.
	 */
	public UEdge findEdgeByPointsId(int startId, int endId) {
		UPoint start = findPointById(startId);
		UPoint end = findPointById(endId);
		for (UEdge edge : getEdges()) {
			// same way
			if (edge.mStart == start && edge.mEnd == end) {
				return edge;
			}
			// opposite way
			if (edge.mStart == end && edge.mEnd == start) {
				return edge;
			}
		}
		return null;
	}
	
	public void setNewPoints(List<UPoint> points) {
		// The given list itself is stored, so later changes made by the caller affect this unit.
		// The cached base point belongs to the old list, so it is looked up again.
		mPoints = points;
		mBasePoint = null;
		// Parents, edges and master points are rebuilt from the new list before the box is
		// recomputed from them.
		updateInternalState();
		calculateBoundingBox();
	}
	
	public void updateInternalState() {
		setParentsAndDescendants();
		linkEdges();
		findOwnMasterPoints();
	}

	public boolean isPointInside(UPoint location) {
		return isPointInside(location.x, location.y);
	}
		
	public boolean isPointInside(float x, float y) {
		UPoint[] bb = getBoundingBox();
		// Strict comparisons, so a point lying exactly on the box border counts as outside.
		return x > bb[0].x && x < bb[1].x && y > bb[0].y && y < bb[1].y;
	}

	/**
	 * Draw to 1x1 image and check pixels
	 */
	public boolean isPointExactlyInside(float x, float y, Paint paint, Matrix transform) {
		// The canvas is translated by (-x, -y) so that scene pixel (x, y) lands on bitmap pixel
		// (0, 0), and the clip keeps drawing to that one pixel; any non-zero ARGB value counts as
		// a hit, so a fully transparent result is a miss.
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas localCanvas = new Canvas(b);
		Matrix m = new Matrix();
		m.setTranslate(-x, -y);
		localCanvas.setMatrix(m);
		localCanvas.clipRect(x, y, x + 1, y + 1);
		getDrawer().draw(localCanvas, paint, transform, false);
		int pix = b.getPixel(0, 0);
		return pix != 0;
	}
	
	/**
	 * Points are paired by id, so the other unit must hold points with the same ids.
	 */
	void copyPointsPositions(Unit another) {
		for (UPoint p : getPoints()) {
			p.copyCoordFrom(another.findPointById(p.getId()));
		}
	}
	
	public List<UPoint> getMasterPoints() {
		return mMasterPoints;
	}
	
	/**
	 * Rotate unit about pivot point
	 */
	public void rotateUnit(float degrees, float pivotX, float pivotY) {
		// Each point is rotated about the pivot, and any slave of a point is rotated with the same
		// matrix, recursively through its own slaves.
		Matrix m = mOpMat;
		m.reset();
		m.setRotate(degrees, pivotX, pivotY);
		for (UPoint p : getPoints()) {
			applyMatrix(p, m);
			if (p.hasSlave()) {
				applyMatrix(p.getSlave(), m);
			}
		}
	}
	
    /**
     * Translates the unit by the offset that carries capturedPoint to the target and returns that
     * offset, e.g. captured at (10,10) and moved to (15,12) returns {5, 2}; slaves follow only
     * when moveSlaves is true.
     */
    public float[] moveUnit(UPoint capturedPoint, float toX, float toY, boolean moveSlaves)  {

        Matrix m = mOpMat;
        m.reset();
        float dx = toX - capturedPoint.x;
        float dy = toY - capturedPoint.y;
        m.setTranslate(dx, dy);

        for (UPoint p : getPoints()) {
            applyMatrix(p, m);
            if (moveSlaves && p.hasSlave()) {
                applyMatrix(p.getSlave(), m);
            }
        }
        capturedPoint.x += dx;
        capturedPoint.y += dy;
        return new float[] {dx, dy};
    }
	
	public void moveTo(float toX, float toY) {
		Matrix m = mOpMat;
		m.reset();
		// The translation is computed once from the base point before the loop, so moving the base
		// point inside the loop does not change it.
		m.setTranslate(toX - getBasePoint().x, toY - getBasePoint().y);
		for (UPoint p : getPoints()) {
			applyMatrix(p, m);
			if (p.hasSlave()) {
				// A point whose slave is its own host unit would recurse into itself;
				// checkArgument stops that with IllegalArgumentException.
				Preconditions.checkArgument(p.getSlave() != p.getHostUnit());
				applyMatrix(p.getSlave(), m);
			}
		}
	}
	
	public void shift(float dx, float dy, boolean moveSlaves) {
		Matrix m = mOpMat;
		m.reset();
		m.setTranslate(dx, dy);
		for (UPoint p : getPoints()) {
			applyMatrix(p, m);
			if (moveSlaves && p.hasSlave()) {
				applyMatrix(p.getSlave(), m);
			}
		}
	}
	
	public boolean tryAttach() {
		// Only a unit with an attachable base point that is not yet attached may attach, and only
		// to a vacant master point outside its own connected group, which would otherwise make a
		// unit the master of its own tree.
		if (isStraying()) {
			UPoint closestMaster = getOwnFrame().findCloseMasterPoint(getBasePoint());
			if (closestMaster != null && closestMaster.isVacant() && !doesBelong(closestMaster)) {
				doAttachTo(closestMaster);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks the host of the master point against every unit in this unit's tree, root and all
	 * slaves included.
	 */
	private boolean doesBelong(UPoint masterPoint) {
		for (Unit unit : getAllConnected()) {
			if (masterPoint.getHostUnit() == unit) {
				return true;
			}
		}
		return false;
	}
	
	void doAttachTo(UPoint closestMaster) {
		// The link is set on both points before the unit is snapped onto the master point; the
		// master's box is refreshed after the move because it includes the slave's asset corners.
		UPoint bpoint = getBasePoint();
		bpoint.setAttached(closestMaster);
		closestMaster.setAttached(bpoint);
		moveTo(closestMaster.x, closestMaster.y);
		getMaster().updateBoundingBox();
		updateBoundingBox();
	}

	/**
	 * Detach this unit from its master point 
	 * and move it aside
	 */
	public void detach() {
		// Unlinks both points and moves the unit ATTACH_RADIUS away on both axes, e.g. a base at
		// (100,200) ends at (125,225).
		if (isEnslaved()) {
			UPoint slaveBase = getBasePoint();
			UPoint master = slaveBase.getAttached();
			slaveBase.setAttached(null);
			master.setAttached(null);
			moveTo(slaveBase.x + ATTACH_RADIUS, slaveBase.y + ATTACH_RADIUS);
			master.getHostUnit().updateBoundingBox();
			updateBoundingBox();
		}
	}
	
	/**
	 * For individual slaves
	 */
	public void detachSlaveFromPoint(UPoint masterPoint) {
		// Acts only when the point belongs to this unit and carries a slave; unlike detach, no
		// bounding box is refreshed here.
		if (masterPoint != null && masterPoint.hasSlave() && masterPoint.getHostUnit() == this) {
			UPoint slaveBase = masterPoint.getSlave().getBasePoint();
			slaveBase.setAttached(null);
			masterPoint.setAttached(null);
			slaveBase.getHostUnit().moveTo(slaveBase.x + ATTACH_RADIUS, slaveBase.y + ATTACH_RADIUS);
		}
	}

	/**
	 * Move joint, fixed or base point and all it descendants to new location 
	 */
	public void move(UPoint grabbedPoint, float newX, float newY) {
		// Fixed and base points drag the whole unit, with each slave moved through moveTo by the
		// same offset; any other point turns its bone about the parent joint.
		if (grabbedPoint.mFixed || grabbedPoint.isBase()) {
			
			float dx = newX - grabbedPoint.x;
			float dy = newY - grabbedPoint.y;
			
			for (UPoint p : getPoints()) {
				p.x += dx;
				p.y += dy;
				if (p.hasSlave()) {
					UPoint slaveBase = p.getSlave().getBasePoint();
					p.getSlave().moveTo(slaveBase.x + dx, slaveBase.y + dy);
				}
			}

		} else {
			
			final float epsilon = 1;
			// Returns when the touch is within 1 px of the parent on both axes, where no direction
			// can be taken. A touch level with, or above, the parent still turns the bone.
			if (Math.abs(grabbedPoint.getParent().x - newX) < epsilon &&		// tiny edge case
                    Math.abs(grabbedPoint.getParent().y - newY) < epsilon) {
				return;
			}
			
			// The rotation is the difference between the angle from the parent to the touch and
			// the angle from the parent to the grabbed point, both as given by MathUtils.getAngle
			// and converted to degrees.
			double touch_rads = MathUtils.getAngle(grabbedPoint.getParent().x, grabbedPoint.getParent().y, newX, newY);
			double touch_angle = Math.toDegrees(touch_rads);
			
			double point_rads = MathUtils.getAngle(grabbedPoint.getParent().x, grabbedPoint.getParent().y, grabbedPoint.x, grabbedPoint.y);
			double point_angle = Math.toDegrees(point_rads);
			
			float angle_diff = (float) (touch_angle - point_angle);
			
			float pcdx = grabbedPoint.x - grabbedPoint.getParent().x;
			float pcdy = grabbedPoint.y - grabbedPoint.getParent().y;
			float mlength = (float) Math.hypot(pcdx, pcdy);
			
			float ccdx = newX - grabbedPoint.getParent().x;
			float ccdy = newY - grabbedPoint.getParent().y;
			float tlength = (float) Math.hypot(ccdx, ccdy);
			
			float new_dx = ccdx / tlength * mlength;
			float new_dy = ccdy / tlength * mlength;

			Matrix m = mOpMat;
			m.reset();
			// A rotation about the parent keeps the bone length; the grabbed point, its slave,
			// each descendant and their slaves all get the same matrix, so the whole limb turns
			// rigidly.
			m.setRotate(angle_diff, grabbedPoint.getParent().x, grabbedPoint.getParent().y);
			float[] curr_points = new float[]{grabbedPoint.x, grabbedPoint.y};
			m.mapPoints(curr_points);
			grabbedPoint.x = curr_points[0];
			grabbedPoint.y = curr_points[1];

            if (grabbedPoint.hasSlave()) {
                applyMatrix(grabbedPoint.getSlave(), m);
            }

			for (UPoint descendant : grabbedPoint.mDescendants) {
				applyMatrix(descendant, m);
                if (descendant.hasSlave()) {
                    applyMatrix(descendant.getSlave(), m);
                }
			}
		}
	}
	
	private void applyMatrix(UPoint point, Matrix matrix) {
		float[] arr = new float[] {point.x, point.y};
		matrix.mapPoints(arr);
		point.x = arr[0];
		point.y = arr[1];
	}	
	
	/**
	 * Moves every point of the slave and recurses into slaves of those points, so nested
	 * attachments follow at any depth.
	 */
	private void applyMatrix(Unit slave, Matrix mat) {
		for (UPoint p : slave.getPoints()) {
			applyMatrix(p, mat);
			if (p.hasSlave()) {
				applyMatrix(p.getSlave(), mat);
			}
		}
	}

	/**
	 * 2 points defining bounding box of the unit, including its edge images.
	 * Better not use directly!
	 * @return UPoint[] bounding box
	 */
	public UPoint[] getBoundingBox() {
		// Computed on first request only; callers that change points must call
		// calculateBoundingBox or updateBoundingBox to refresh it.
		if (mBoundingBox == null) {
			calculateBoundingBox();
		}
		return mBoundingBox;
	}
	
	/**
	 * Center of the joint-only box of this unit and its slaves, without image padding, unlike
	 * getCenter which uses the cached box with asset corners.
	 */
	public UPoint getPointsCenter() {
		UPoint[] bb = getRoughBoundingBox(false);
		return new UPoint((bb[1].x + bb[0].x) / 2, (bb[1].y + bb[0].y) / 2);
	}
	
	/**
	 * Takes the minimum and maximum x and y over the joints of this unit and of every slave. With
	 * padding on, each side grows by the hypotenuse of the largest offsets plus 15: offsets 30 and
	 * 40 give 50 + 15 = 65 px.
	 */
	public UPoint[] getRoughBoundingBox(boolean taking_image_size_into_account) {

		UPoint leftTop = null;
		UPoint rightBottom = null;
		UPoint rightTop = null;
		UPoint leftBottom = null;
		
		List<UPoint> allPoints = new LinkedList<UPoint>();
		int maxXOffset = this.mMaxXOffset;
		int maxYOffset = this.mMaxYOffset;

		
		allPoints.addAll(mPoints);
		for (Unit slave : getAllSlaves()) {
			allPoints.addAll(slave.mPoints);
			if (Math.abs(slave.mMaxXOffset) > maxXOffset) {
				maxXOffset = Math.abs(slave.mMaxXOffset);
			}
			if (Math.abs(slave.mMaxYOffset) > maxYOffset) {
				maxYOffset = Math.abs(slave.mMaxYOffset);
			}
		}

		for (UPoint point : allPoints) {
			if (leftTop == null || point.x < leftTop.x) {
				leftTop = new UPoint(point);
			}
			
			if (rightBottom == null || point.x > rightBottom.x) {
				rightBottom = new UPoint(point);
			}
			
			if (rightTop == null || point.y < rightTop.y) {
				rightTop = new UPoint(point);
			}
			
			if (leftBottom == null || point.y > leftBottom.y) {
				leftBottom = new UPoint(point);
			}
		}
		
		int img_size_offset = taking_image_size_into_account 
								? (int) Math.hypot(maxXOffset, maxYOffset) + 15
								: 0;
		
		return new UPoint[] {new UPoint(leftTop.x - img_size_offset, rightTop.y - img_size_offset),
				 		     new UPoint(rightBottom.x + img_size_offset, leftBottom.y + img_size_offset) };
	}
	
	/**
	 * Bounding points of all edge assets
	 */
	private List<UPoint> getAssetsBoundingPoints() {
		// Adds the four transformed corners of each edge bitmap that the scene returns an asset
		// for; edges without an asset add nothing.
		List<UPoint> result = new LinkedList<UPoint>();
		Matrix imgMatrix = new Matrix();
		
		// One key object is reused for every edge, with its fields overwritten in each iteration.
		UnitAssets.EdgeKey edgeKey = new UnitAssets.EdgeKey(); 
		
		for (UEdge edge : mEdges) {
			// head
			if ("head".equals(edge.mEnd.mSemanticName) && mFaceId != -1) {
				edgeKey.reset();
				edgeKey.faceId = mFaceId;
				edgeKey.flipped = mFlipped;
			} else {
				edgeKey.unitName = SceneHelper.removeNumber(getName());
				edgeKey.start = edge.mStart.getId();
				edgeKey.end = edge.mEnd.getId();
				edgeKey.flipped = mFlipped;
				edgeKey.faceId = -1;
			}
			
			UnitAssets.EdgeAsset easset = getScene().getDrawable(edgeKey);
			
			if (easset != null) {
				
				// Offsets follow the unit scale and are truncated to int, e.g. an offset of 10 at
				// scale 1.5 becomes 15.
				int x_offset = (int) (easset.x_offset * mScale);
				int y_offset = (int) (easset.y_offset * mScale);
				
				float angle = edge.getAngle();
				
				// When the unit is flipped but the asset is not, the image is mirrored vertically
				// and its y offset negated, before translating to the edge start and rotating by
				// the edge angle about it.
				if (mFlipped && !easset.flipped) {
						imgMatrix.setScale(mScale, -mScale);
						imgMatrix.postTranslate(edge.mStart.x + x_offset, edge.mStart.y - y_offset);
				} else {
						imgMatrix.setScale(mScale, mScale);
						imgMatrix.postTranslate(edge.mStart.x + x_offset, edge.mStart.y + y_offset);
				}

				imgMatrix.postRotate(angle, edge.mStart.x, edge.mStart.y);
				
				float bottom =  easset.bitmap.getHeight();
				float right = easset.bitmap.getWidth();
				float top = 0f;
				float left = 0;
				
				float[] points = new float[]{
				        left, top,
				        right, top,
				        right, bottom,
				        left, bottom
                };
				
				imgMatrix.mapPoints(points);
                for (int i = 0; i < points.length; i+=2) {
                    result.add(new UPoint(points[i], points[i+1]));
                }
			}	
		}
		
		return result;
	}
	
	/**
	 * Bounding box of all joints and edge images, including those of the slaves
	 */
	public void calculateBoundingBox() {

		// Uses this unit's asset corners and joints and each slave's asset corners; the box
		// corners are the minimum and maximum x and y over that set.
		List<UPoint> allPoints = getAssetsBoundingPoints();
		allPoints.addAll(mPoints);
		for (Unit slave : getAllSlaves()) {
			allPoints.addAll(slave.getAssetsBoundingPoints());
		}
		
		UPoint leftTop = null;
		UPoint rightBottom = null;
		UPoint rightTop = null;
		UPoint leftBottom = null;
		
		for (UPoint point : allPoints) {
			if (leftTop == null || point.x < leftTop.x) {
				leftTop = new UPoint(point);
			}
			
			if (rightBottom == null || point.x > rightBottom.x) {
				rightBottom = new UPoint(point);
			}
			
			if (rightTop == null || point.y < rightTop.y) {
				rightTop = new UPoint(point);
			}
			
			if (leftBottom == null || point.y > leftBottom.y) {
				leftBottom = new UPoint(point);
			}
		}

        // widen boxes narrower than 60 px
        if (rightBottom.x - leftTop.x < 60) {
            // A box 40 px wide becomes 100 px wide, 30 px added on each side; height is treated
            // the same way.
            rightBottom.x += 30;
            leftTop.x -= 30;
        }

        if (leftBottom.y - rightTop.y < 60) {
            leftBottom.y += 30;
            rightTop.y -= 30;
        }
		
		mBoundingBox = new UPoint[] { new UPoint(leftTop.x, rightTop.y), new UPoint(rightBottom.x, leftBottom.y) };
	}
	
	public boolean hasHandlers() {
		return mMoveHandler != null || mScaleHandler != null || mRotateHandler != null;
	}

    public RotateHandler getRotateHandler() {
        return mRotateHandler;
    }

    public MoveHandler getMoveHandler() {
        return mMoveHandler;
    }

    public ScaleHandler getScaleHandler() {
        return mScaleHandler;
    }
	
	public void setHandlersVisibility(boolean visible) {
		if (hasHandlers()) {
			mRotateHandler.mIsVisible = visible;
			mScaleHandler.mIsVisible = visible;
			mMoveHandler.mIsVisible = visible;
		}
	}
	
	/**
	 * Each handler is created only if missing, so repeated calls keep the existing ones.
	 */
	public void createHandler() {
		if (mMoveHandler == null) {
			mMoveHandler = new MoveHandler(this);
		}
		if (mScaleHandler == null) {
			mScaleHandler = new ScaleHandler(this);
		}
		if (mRotateHandler == null) {
			mRotateHandler = new RotateHandler(this);
		}
	}

	public void removeHandlers() {
		mRotateHandler = null;
		mScaleHandler = null;
		mMoveHandler = null;
	}
	
	public void edit(View v) {}
	
	/**
	 * Fill the menu with the unit specific items. Item ids are the R.id.menu_* ids that
	 * StickmanView's menu handler switches on; rearrange keeps id 11, which it handles too.
	 */
	public void addMenuItems(Context ctx, Menu menu, Constants.MenuType menuType, UPoint selPoint) {
		Manifest.Item manItem = Manifest.getInstance().findByFullName(getName());
		
		if (manItem != null) {
			if (isEnslaved()) {
				String translitName = manItem == null ? Scene.extractOwnName(mName) : manItem.mHumanName;
				String title = ctx.getString(R.string.detach) + " " + translitName;
				menu.add(0, R.id.menu_detach, 0, title);
			} else if (selPoint != null && selPoint.hasSlave()) {
				Unit slave = selPoint.getSlave();
				Manifest.Item it = Manifest.getInstance().findByFullName(slave.getName());
				
				String translitHumanName = it == null ?
											slave.getShortName() : it.mHumanName;
				String title = ctx.getString(R.string.detach) + " " + translitHumanName;
				
				menu.add(0, R.id.menu_detach_slave, 0, title);
			}
		}

		menu.add(0, R.id.menu_body_part, 0, R.string.edit_unit);
		
		menu.add(0, R.id.menu_flip, 0, R.string.flip);
		
		if (isFaceable()) {
			menu.add(0, R.id.menu_set_face, 0, R.string.set_face);
		}

		// rearrangeable
		boolean canBeRearranged = getOwnFrame().canRearrange(this, true) || 
				getOwnFrame().canRearrange(this, false);

		// arrange
		MenuItem arrangeItem = menu.add(0, 11, 0, R.string.rearrange);
		arrangeItem.setEnabled(canBeRearranged);
		
		if (manItem != null && manItem.mFullName != null 
								&& isEditableAsCustom(manItem.mFullName)) {
			menu.add(0, R.id.menu_remask, 0, R.string.edit_custom);
		}

		menu.add(0, R.id.menu_delete, 0, R.string.delete);
	}
	
	public boolean isEditableAsCustom(String fullItemName) {
		// A null name is never editable.
		if (fullItemName == null) {
			return false;
		}
		
		// Items from the "lansatro.pc" scene are always editable; all others are decided by the
		// manifest.
		if ("lansatro.pc".equals(Scene.extractSceneName(fullItemName))) {
			return true;
		} else {
			return Manifest.getInstance().isItemEditable(fullItemName);
		}
	}
	
	/**
	 * Recomputes this unit's box first so that each existing handler updates from the new box.
	 */
	public void updateBoundingBox() {
		calculateBoundingBox();
		if (mMoveHandler != null) {
			mMoveHandler.updateBoundingBox();
		}
		if (mScaleHandler != null) {
			mScaleHandler.updateBoundingBox();
		}
		if (mRotateHandler != null) {
			mRotateHandler.updateBoundingBox();
		}
	}
	
	public void onStartMove() {
		Scene s = getScene();
		
		// The undo state is written before any unit is flagged as moving.
		s.writeUndo();
		for (Unit u : getAllConnected()) {
			u.mIsMoving = true;
		}
	}
	
	public void onFinishMove() {
		// Boxes of this unit and each slave are refreshed before the whole connected group is
		// marked as no longer moving.
		updateBoundingBox();
		for(Unit u : getAllSlaves()) {
			u.updateBoundingBox();
		}
		
		for (Unit u : getAllConnected()) {
			u.mIsMoving = false;
		}
	}

	public boolean isHandler() {
		return false;
	}
	
	public Unit getControlled() {
		return this;
	}
	
	public String getType() {
		return null;
	}
	
	@Override
	public int compareTo(Unit another) {
		// Subtraction gives a negative, zero or positive result according to which arrange value
		// is smaller.
		return getArrange() - another.getArrange(); 
	}
	
	/**
	 * Only direct slaves, found through the master points; the list is empty while mMasterPoints
	 * is still null.
	 */
	public List<Unit> getImmediateSlaves() {
		List<Unit> slaves = new LinkedList<Unit>();
		if (mMasterPoints != null) {
			for (UPoint mp : mMasterPoints) {
				if (mp.hasSlave()) {
					slaves.add(mp.getSlave());
				}
			}
		}
		return slaves;
	}
	
	public List<Unit> getAllSlaves() {
		List<Unit> slaves = new LinkedList<Unit>();
		accumulateSlaves(slaves);
		return slaves;
	}

	
	/**
	 * The whole tree this unit belongs to: all slaves of the root master followed by the root
	 * itself, whichever unit of the tree it is called on.
	 */
	public List<Unit> getAllConnected() {
		List<Unit> connected;
		if (isEnslaved()) {
			Unit root = getRootMaster();
			connected = getRootMaster().getAllSlaves();
			connected.add(root);
		} else {
			connected = getAllSlaves();
			connected.add(this);
		}
		return connected;
	}
	
	/**
	 * Depth-first: each slave is added before its own slaves.
	 */
	private void accumulateSlaves(List<Unit> slaves) {		
		for (Unit slave : getImmediateSlaves()) {
			slaves.add(slave);
			slave.accumulateSlaves(slaves);
		}
	}
	
	/**
	 * Unlinks each direct slave and refreshes that slave's box; this unit's own box is left as it
	 * was.
	 */
	void releaseImmediateSlaves() {
		if (mMasterPoints != null) {
			for (UPoint mp : mMasterPoints) {
				if (mp.hasSlave()) {
					Unit slave = mp.getSlave();
					mp.releaseSlave();
					slave.updateBoundingBox();
				}
			}
		}
	}
	
	/**
	 * Snaps the base point back onto its master point, as scaleBy needs after scaling a slave.
	 */
	public void adjustSlavePosition() {
		if (isEnslaved()) {
			UPoint master = getBasePoint().getAttached();
			moveTo(master.x, master.y);
		}
	}
	
	/**
	 * A base point with mAttachable 2 marks a unit that can be a slave; it is enslaved while
	 * linked and straying while not.
	 */
	public boolean isEnslaved() {
		return getBasePoint().mAttachable == 2 && getBasePoint().getAttached() != null;
	}
	
	public UPoint getMasterPoint() {
		return getBasePoint().getAttached();
	}
	
	public Unit getMaster() {
		return getMasterPoint() == null ? null : getMasterPoint().getHostUnit();
	}
	
	/**
	 * Follows the master links upward until a unit that is not enslaved is reached; a free unit
	 * returns itself.
	 */
	public Unit getRootMaster() {
		Unit u = this;
		if (isEnslaved()) {
			u = getMaster();
			while(u.isEnslaved()) {
				u = u.getMaster();
			}
		}
		return u;
	}
	
	public boolean isStraying() {
		return getBasePoint().mAttachable == 2 && getBasePoint().getAttached() == null;
	}
	
	/**
	 * True when the base point has mAttachable 1 and is linked to another point.
	 */
	public boolean isMaster() {
		return getBasePoint().mAttachable == 1 && getBasePoint().getAttached() != null;
	}
	
	/**
	 * Called when the unit is being added to the scene
	 */
	public void onAdd() {	}

	/**
	 * Created lazily on first use and kept for later calls.
	 */
	public AbstractDrawer getDrawer() {
		if (mUnitDrawer == null) {
			mUnitDrawer  = new UnitDrawer(this);
		}
		return mUnitDrawer;
	}

	public UPoint getCenter() {
		// Center of the cached box, which includes asset corners and the minimum-width padding.
		UPoint[]bb = getBoundingBox();
		float x = (bb[0].x + bb[1].x) / 2;
		float y = (bb[0].y + bb[1].y) / 2;
		return new UPoint(x, y);
	}
}
