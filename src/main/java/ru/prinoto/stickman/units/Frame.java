/*
 * Holds the units of one animation frame as an ordered list and provides lookups, selection,
 * cyclic navigation, layering and scaling over them. Undo loading and cloning rebuild the list
 * from unit clones. They then restore the selected unit by name and relink attached points using
 * the unit name and point id stored on each point, because a cloned point's link can still refer
 * to a point of the source frame. Since unit names act as lookup keys, addUnit refuses a second
 * unit with a name already present.
 */
package ru.prinoto.stickman.units;

import android.util.Log;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.prinoto.stickman.background.PictureMove;

public class Frame implements Cloneable {

    /**
     * Order matters: rearrange re-sorts this list by the units' natural ordering, and
     * getNextUnit/getPrevUnit walk it cyclically.
     */
    private ArrayList<Unit> mUnits = new ArrayList<Unit>();
    public PictureMove mBgMove = new PictureMove();
    private int mId = -1;

    private Scene mScene;

    public Frame(Scene scene, int id) {
        mId = id;
        mScene = scene;
    }

    /**
     * load a frame from undo/redo stack. Does not update id and scene
     * @param srcFrame
     */
    void readUndoStateFrom(Frame srcFrame) {
        // Units are replaced by clones of the source's units; attachments are then rebuilt from
        // stored names and ids, the selection is copied by name, and bounding boxes are recomputed
        // last.
        mUnits.clear();
        for (Unit srcUnit: srcFrame.getUnits()) {
            addUnit(srcUnit.clone());
        }
        instantiateAttachments();
        srcFrame.copySelection(this);

        for (Unit u: getUnits()) {
            u.updateBoundingBox();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone keeps this frame's scene and id, so it is a copy of the same frame rather than
        // a new one.
        Frame clone = new Frame(getScene(), getId());
        //copy units
        for (Unit unit: getUnits()) {
            clone.addUnit(unit.clone());
        }
        //copy frame's state
        clone.mBgMove = mBgMove.clone();

        // Must run after the units are added, because both the selection and the attachments are
        // found in the clone by unit name.
        copyState(clone);

        return clone;
    }

    protected void copyState(Frame dstFrame) {
        copySelection(dstFrame);
        copyAttachments(dstFrame);
    }

    private void copySelection(Frame dstFrame) {
        // getSelected returns the first selected unit in list order, so only that one is carried
        // over; a name missing in dstFrame is skipped.
        Unit sel = getSelected();
        if (sel != null) {
            Unit dstUnit = dstFrame.selectUnitByName(sel.getName());
            if (dstUnit != null) {
                dstUnit.createHandler();
            }
        }
    }


    public void instantiateAttachments() {
        for (Unit unit: getUnits()) {
            for (UPoint point: unit.getPoints()) {
                // Only points with mAttachable equal to 2 and a recorded target id (not -1) are
                // relinked; the master is looked up by the stored unit name and point id, and a
                // missing master is skipped.
                if (point.mAttachable == 2 && point.mAttachedId != -1) {
                    UPoint master = findPoint(point.mAttachedUnitName, point.mAttachedId);
                    if (master != null) {
                        //getAttached() returns attached from prev frame
                        //so doAttachTo sets the valid attachment
                        point.getHostUnit().doAttachTo(master);
                    }
                }
            }
        }
    }

    /**
     * connects the points of dstFrame the same way as
     * the points of this frame are connected
     * @param dstFrame
     */
    private void copyAttachments(Frame dstFrame) {
        for (Unit unit: getUnits()) {
            for (UPoint point: unit.getPoints()) {
                // For each master point with a slave, the slave's copy is found in dstFrame by the
                // slave unit's name and this point's mAttachedId. If that copy has no recorded
                // target, its link is cleared; otherwise the copies are linked both ways.
                if (point.hasSlave()) {
                    //find in dstFrame a point that
                    //has the same number as the slave point
                    UPoint dstSlavePoint = dstFrame.findPoint(point.getAttached().getHostUnit().getName(), point.mAttachedId);
                    if (dstSlavePoint != null) {
                        if (dstSlavePoint.mAttachedId == -1) {
                            //link on master point is a dummy link
                            dstSlavePoint.setAttached(null);
                        } else {
                            UPoint dstMasterPoint = dstFrame.findPoint(unit.getName(), point.id);
                            dstMasterPoint.setAttached(dstSlavePoint);
                            dstSlavePoint.setAttached(dstMasterPoint);

                            Preconditions.checkState(point.getAttached().mAttachable == 2);
                        }
                    }
                }
            }
        }
    }

    public Scene getScene() {
        return mScene;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * On a duplicate name nothing is added and the unit's frame is left unchanged.
     */
    public boolean addUnit(Unit unit) {
        if (findUnitByExactName(unit.getName()) == null) {
            mUnits.add(unit);
            unit.setOwnFrame(this);
            return true;
        } else {
            return false;
        }
    }

    public List<Unit> getUnits() {
        return mUnits;
    }

    /**
     * Every point of every unit is deselected first, so at most p stays selected; passing null
     * only clears.
     */
    public void selectPoint(UPoint p) {
        for (Unit unit: getUnits()) {
            for (UPoint point: unit.getPoints()) {
                point.setSelected(false);
            }
        }

        if (p != null) {
            p.setSelected(true);
        }
    }

    /**
     * Returns the first vacant master point within ATTACH_RADIUS in list order, not the closest
     * one, and never a point of the slave's own unit.
     */
    public UPoint findCloseMasterPoint(UPoint slavePoint) {
        for (Unit unit: getUnits()) {
            if (slavePoint.getHostUnit() == unit) {
                continue;
            }
            List<UPoint> masterP = unit.getMasterPoints();
            if (masterP == null) continue;
            for (UPoint point: masterP) {
                if (point.isVacant() && point.distance(slavePoint) < Unit.ATTACH_RADIUS) {
                    return point;
                }
            }
        }
        return null;
    }

    /**
     * Fixed points are ignored and distances are Euclidean; on a tie the earlier point wins.
     * Returns null when there are no units or every point is fixed.
     */
    public UPoint findNearestPoint(float x, float y) {
        UPoint near = null;
        for (Unit unit: getUnits()) {
            for (UPoint p: unit.getPoints()) {
                if (p.isFixed()) continue;
                if (near == null) {
                    near = p;
                } else if (Math.hypot(p.x - x, p.y - y) < Math.hypot(near.x - x, near.y - y)) {
                    near = p;
                }
            }
        }

        Preconditions.checkState(near == null || !near.isFixed());
        return near;
    }

    public UPoint findNearestPoint(UPoint to) {
        if (to == null) {
            return null;
        } else {
            return findNearestPoint(to.x, to.y);
        }
    }

    /**
     * Searches the scene's current frame, not necessarily this one. The last matching unit in list
     * order wins unless preferred also matches: with A, B and C all containing the point,
     * preferred B gives B and preferred null gives C.
     */
    public Unit findUnitContainingPoint(UPoint touchPoint, Unit preferred, boolean missSlaves) {
        Unit selected = null;
        for (Unit unit: mScene.currentFrame().getUnits()) {
            if (missSlaves && unit.isEnslaved()) {
                continue;
            }
            if (unit.isPointInside(touchPoint)) {
                selected = unit;
                if (preferred == unit) {
                    break;
                }
            }
        }
        return selected;
    }

    public Unit findUnitByExactName(String name) {
        for (Unit unit: getUnits()) {
            if (name != null && name.equals(unit.getName())) {
                return unit;
            }
        }
        return null;
    }

    public Unit findUnitByNumber(String pureName, int number) {
        for (Unit unit: findInstancesOfUnitByName(pureName)) {
            if (unit.getNumber() == number) {
                return unit;
            }
        }
        return null;
    }

    public List<Unit> findInstancesOfUnitByName(String name) {
        List<Unit> units = new LinkedList<Unit>();
        for (Unit unit: getUnits()) {
            // Names are compared after SceneHelper.removeNumber strips the instance number, so all
            // numbered copies of one item match.
            if (name.equals(SceneHelper.removeNumber(unit.getName()))) {
                units.add(unit);
            }
        }
        return units;
    }

    public UEdge findEdgeByPoints(UPoint point1, UPoint point2) {
        for (Unit unit: getUnits()) {
            for (UEdge edge: unit.getEdges()) {
                // An edge matches only if it contains both points; the first such edge across all
                // units is returned.
                if (edge.doesPointBelong(point1) && edge.doesPointBelong(point2)) {
                    return edge;
                }
            }
        }

        return null;
    }

    //find point by units name/points id
    public UPoint findPoint(String unitName, int pointId) {
        Unit u = findUnitByExactName(unitName);
        return u == null ? null : u.findPointById(pointId);
    }


    /**
     * add unit, shifting all its points by the given point
     * @param item unit to add
     * @param where offset to add to the unit's points
     */
    public boolean addUnit(Unit item, UPoint where) {
        // The offset is applied only when the unit was actually added, so a duplicate is never
        // moved.
        if (addUnit(item)) {
            for (UPoint p: item.getPoints()) {
                p.add(where);
            }
            return true;
        } else {
            Log.w("Stickman", "Unit already exists, hence wasn't added");
            return false;
        }
    }


    public float[] moveUnit(Unit unit, UPoint touchPoint, float x, float y) {
        // A null unit yields null instead of a movement result.
        return unit != null ? unit.moveUnit(touchPoint, x, y, true) : null;
    }

    public void move(UPoint capturedPoint, float x, float y) {
        Unit ownUnit = capturedPoint.getHostUnit();
        if (ownUnit != null) {
            ownUnit.move(capturedPoint, x, y);
        }
    }

    public void deleteUnit(Unit unit) {
        mUnits.remove(unit);
    }

    public void unselectAll() {
        for (Unit u: getUnits()) {
            u.unselect();
        }
    }

    public Unit getSelected() {
        for (Unit unit: getUnits()) {
            if (unit.isSelected()) {
                return unit;
            }
        }

        return null;
    }

    protected Unit selectUnitByName(String name) {
        Unit u = findUnitByExactName(name);
        if (u != null) {
            // Other units are not deselected here.
            u.select();
        }
        return u;
    }

    public void exposeMPoints(boolean b) {
        for (Unit u: getUnits()) {
            // The active unit is skipped, so only the other units show or hide their master
            // points.
            if (u.mIsActive) continue;
            u.exposeMasterPoints(b);
        }
    }

    public void exposeSPoint(boolean b) {
        for (Unit u: getUnits()) {
            // With b true only active units show their slave point; with b false every unit hides
            // it.
            if (b && u.mIsActive) {
                u.exposeSlavePoint(true);
            } else {
                u.exposeSlavePoint(false);
            }
        }
    }

    public Unit getNextUnit(Unit current) {
        if (mUnits.isEmpty()) {
            return null;
        }
        if (mUnits.size() == 1 || current == null) {
            return mUnits.get(0);
        }


        // The index wraps: with 3 units, index 2 gives index 0. A unit not in the list has index
        // -1, which becomes 0, the first unit.
        int ind = mUnits.indexOf(current);
        return mUnits.get((++ind) % mUnits.size());
    }

    public Unit getPrevUnit(Unit current) {
        if (mUnits.isEmpty()) {
            return null;
        }
        if (mUnits.size() == 1|| current == null) {
            return mUnits.get(0);
        }


        int ind = mUnits.indexOf(current);
        // The first unit wraps to the last one. With 3 units, index 0 gives index 2. A unit not
        // in the list gives indexOf -1, so the last unit is returned.
        if (ind <= 0) {
            ind = mUnits.size() - 1;
        } else {
            --ind;
        }
        return mUnits.get(ind % mUnits.size());
    }

    int getTopArrange() {
        // An empty frame yields Integer.MIN_VALUE here and Integer.MAX_VALUE in getBottomArrange.
        int max = Integer.MIN_VALUE;
        for (Unit unit: getUnits()) {
            if (unit.mArrange > max) {
                max = unit.mArrange;
            }
        }

        return max;
    }

    protected int getBottomArrange() {
        int min = Integer.MAX_VALUE;
        for (Unit unit: getUnits()) {
            if (unit.mArrange < min) {
                min = unit.mArrange;
            }
        }

        return min;
    }

    private Unit findUnitByArrange(int arr) {
        for (Unit unit: mUnits) {
            if (unit.getArrange() == arr) {
                return unit;
            }
        }

        return null;
    }

    public boolean canRearrange(Unit unit, boolean up) {
        if (up) {
            // A unit can move only if some unit is above it (up) or below it (down) in arrange
            // value.
            return unit.getArrange() < getTopArrange();
        } else {
            return unit.getArrange() > getBottomArrange();
        }
    }

    public void rearrange(Unit unit, boolean up) {
        if (canRearrange(unit, up)) {
            int oldArr = unit.getArrange();
            // The neighbour whose arrange value is one step away takes the old value. With values
            // 0, 1 and 2, raising the unit at 0 gives it 1 and moves the former 1 to 0. If no unit
            // holds that value, only this unit changes. The list is then re-sorted.
            int newArr = oldArr + (up ? 1 : -1);
            Unit toSwap = findUnitByArrange(newArr);
            if (toSwap != null) {
                toSwap.setArrange(oldArr);
            }
            unit.setArrange(newArr);
            Collections.sort(mUnits);
        }
    }

    public void updateUnits() {
        for (Unit u: getUnits()) {
            u.updateInternalState();
        }
    }

    public void updateBoundingBoxes() {
        for(Unit unit: mUnits) {
            unit.updateBoundingBox();
        }
    }

    public boolean isCurrent() {
        return mScene.currentFrame() == this;
    }

    public int getNumberForInsertingItem(Manifest.Item item) {
        Unit u = findUnitByExactName(item.mFullName);
        // A free base name yields 0. Otherwise the result is the smallest number from 2 upward
        // whose "name#num" is free: with "hat" and "hat#2" present, the result is 3.
        if (u == null) {
            return 0;
        } else {
            int num = 2;
            while (findUnitByExactName(item.mFullName + "#" + num) != null) {
                ++num;
            }
            return num;
        }

    }

    public boolean hasTransparency() {
        for (Unit unit: mUnits) {
            // Exact float comparison: any alpha other than exactly 1f counts as transparency.
            if (unit.mAlpha != 1f) {
                return true;
            }
        }

        return false;
    }

    public void doScale(Map<String, Float> newScales) {
        for (Map.Entry<String, Float> entry: newScales.entrySet()) {
            // Map keys are full unit names, and entries with no matching unit are ignored.
            Unit unit = findUnitByExactName(entry.getKey());
            if (unit != null) {
                unit.doScale(entry.getValue());
            }
        }
    }
}
