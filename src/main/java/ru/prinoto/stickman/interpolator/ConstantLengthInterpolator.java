/*
 * Builds the in-between frames of a stickman animation by turning each unit's edges from their
 * first-frame angles toward the second frame's angles, keeping each edge at its first-frame
 * length. Units whose flip state differs are copied from frame1 instead. Base-point position,
 * scale, alpha and the background move are eased linearly through Easing.make, and slot i of each
 * array feeds generated frame i. A second pass over each built frame snaps attached units onto
 * their master point, and the returned list ends with frame2 itself.
 */
package ru.prinoto.stickman.interpolator;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.MathUtils;

public class ConstantLengthInterpolator implements IInterpolator {
    /**
     * Returns frNum generated frames followed by frame2, with frame1 not included; with frNum = 0
     * the list is just frame2, and a negative frNum fails the size check at the end. Units of
     * frame1 with no same-named unit in frame2 are left out of every generated frame, and units
     * found only in frame2 never appear.
     */
    @Override
    public List<Frame> interpolate(Frame frame1, Frame frame2, int frNum) {
        List<Frame> frames = new ArrayList<Frame>();
        for (int i=1; i<frNum+1; i++) {
            Frame iframe = new Frame(frame1.getScene(), -1);
            for (Unit unit1 : frame1.getUnits()) {
                Unit unit2 = frame2.findUnitByExactName(unit1.getName());
                if (unit2 == null) {
                    continue;
                }

                // easing
                float[] xVals = Easing.make(Easing.NO, unit1.getBasePoint().x, unit2.getBasePoint().x, frNum);
                float[] yVals = Easing.make(Easing.NO, unit1.getBasePoint().y, unit2.getBasePoint().y, frNum);

                Unit iunit = unit1.createInstance();
                iunit.setName(unit1.getName());

                float[] scaleVals = Easing.make(Easing.NO, unit1.getScale(), unit2.getScale(), frNum);
                float[] alphaVals = Easing.make(Easing.NO, unit1.getAlpha(), unit2.getAlpha(), frNum);

                // When the flip states differ, position and pose stay as in frame1 for every
                // in-between frame, and only scale and alpha are eased.
                boolean flip = unit1.mFlipped != unit2.mFlipped;
                if (flip) {
                    iunit = unit1.clone();
                } else {
                    // range loop by edges, which are chosen for the first frame
                    for (UEdge edge1 : unit1.getEdges()) {

                        // The matching edge in the second frame is the one joining the same two
                        // point ids.
                        UEdge edge2 = unit2.findEdgeByPointsId(edge1.mStart.getId(), edge1.mEnd.getId());

                        double rads1 = MathUtils.getAngle(edge1.mStart.x, edge1.mStart.y, edge1.mEnd.x, edge1.mEnd.y);
                        double rads2 = MathUtils.getAngle(edge2.mStart.x, edge2.mStart.y, edge2.mEnd.x, edge2.mEnd.y);
                        // Both angles are brought into [0, 2π), so their difference lies in (-2π,
                        // 2π).
                        rads1 = normalizeAngle(rads1);
                        rads2 = normalizeAngle(rads2);

                        // the rotate angle is relative
                        float radsDiff = (float)(rads1 - rads2);
                        int sign = 1;
                        // Folds the difference into the shorter turn: with rads1 = 350° and rads2
                        // = 10°, the raw 340° becomes 20° with sign -1, so the edge passes through
                        // 0° instead of sweeping back through 180°. A difference below -π is
                        // wrapped by adding 2π and keeps sign 1.
                        if(radsDiff >= Math.PI) {
                            radsDiff = (float) ((2 * Math.PI) - radsDiff);
                            sign = -1;
                        } else if(radsDiff < -Math.PI) {
                            radsDiff = (float)((2 * Math.PI) + radsDiff);
                        }

                        float[] rotVals = Easing.make(Easing.NO, 0, radsDiff, frNum);
                        // beta is the turn still left at frame i, since rotVals[i] - rotVals[0] is
                        // i/(frNum + 1) of radsDiff; the angle beta*sign + rads2 therefore starts
                        // at rads1 (mod 2π) and reaches rads2 only in frame2.
                        float beta = radsDiff - (rotVals[i] - rotVals[0]);
                        // Only the first frame's length is used, so the end point lands on a
                        // circle of that radius around its start whatever the edge's length in
                        // frame2.
                        double length = edge1.getLength();

                        float dy = (float)(Math.sin(beta*sign + rads2)*length);
                        float dx = (float)(Math.cos(beta*sign + rads2)*length);

                        try {
                            boolean isBase = edge1.mStart.isBase();

                            UPoint end_p = (edge1.mEnd.clone());
                            // A non-base start point must already be in iunit, placed by an
                            // earlier edge of this loop, so getEdges() has to list each edge after
                            // the edge ending at its start point; the copied position then already
                            // carries every shift and turn above it.
                            UPoint start_p = isBase ?
                                    edge1.mStart.clone() : iunit.findPointById((edge1.mStart.getId())).clone();

                            start_p.setOwnUnit(iunit);
                            end_p.setOwnUnit(iunit);

                            end_p.x = start_p.x;
                            end_p.y = start_p.y;
                            end_p.x += dx;
                            end_p.y += dy;

                            // The eased translation is applied only at the base edge, to both
                            // ends; deeper points inherit it through start points read back from
                            // iunit.
                            if (edge1.mStart.isBase()) {
                                // the true base point to move
                                start_p.x += xVals[i] - xVals[0];
                                start_p.y += yVals[i] - yVals[0];

                                end_p.x += xVals[i] - xVals[0];
                                end_p.y += yVals[i] - yVals[0];

                                iunit.addPoint(start_p);
                            }
                            end_p.mParentId = start_p.getId();

                            iunit.addPoint(end_p);
                            iunit.setParentsAndDescendants();
                        } catch (CloneNotSupportedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                //linear scale and alpha (might as well be no-easing)
                {
                    float newScale = scaleVals[i];
                    // The eased target scale becomes a ratio against the unit's current scale
                    // before scaleBy: going from 1.0 to 2.0 with frNum = 1, slot 1 is 1.5, so a
                    // current scale of 1.0 gives a ratio of 1.5.
                    float ratio = newScale/iunit.getScale();
                    iunit.scaleBy(ratio, true);

                    float newAlpha = alphaVals[i];
                    iunit.setAlpha(newAlpha);
                }
                iunit.linkEdges();
                iframe.addUnit(iunit);
            }

            // Attachment is settled in a second pass because the master point belongs to another
            // unit of this frame, which may not have been built yet during the first loop.
            for (Unit iUnit : iframe.getUnits()) {
                UPoint ibase = iUnit.getBasePoint();
                // attachment
                if ( ibase.mAttachable == 2
                        && ibase.mAttachedId != -1) {
                    // Both end frames are searched by this unit's name, which each holds because
                    // only units found in both were added to iframe.
                    UPoint base1 = frame1.findUnitByExactName(iUnit.getName()).findPointById(ibase.getId());
                    UPoint base2 = frame2.findUnitByExactName(iUnit.getName()).findPointById(ibase.getId());

                    // The link is kept only if the base is attached to the same point id of the
                    // same named unit in both end frames; otherwise the in-between unit is
                    // detached and stays where the edge pass put it.
                    if (   base1.mAttachedId == -1
                            || base2.mAttachedId == -1
                            || base1.mAttachedId != base2.mAttachedId
                            || !base1.mAttachedUnitName.equals(base2.mAttachedUnitName)) {
                        ibase.setAttached(null);
                        continue;
                    }

                    // The unit moves onto the interpolated master point; if no such point is in
                    // this frame, the unit stays put.
                    UPoint masterPoint = iframe.findPoint(ibase.mAttachedUnitName, ibase.mAttachedId);
                    if (masterPoint != null)
                        iUnit.moveTo(masterPoint.x, masterPoint.y);
                }
            }

            // background

            PictureMove bg1 = frame1.mBgMove;
            PictureMove bg2 = frame2.mBgMove;
            // The background move uses the same linear steps, and frame i takes slot i of each
            // array.
            float[] bgScale = Easing.make(Easing.NO, bg1.scale, bg2.scale,frNum);
            float[] bgRotate = Easing.make(Easing.NO, bg1.rotate, bg2.rotate, frNum);
            float[] bgTranslateX = Easing.make(Easing.NO, bg1.translate[0], bg2.translate[0], frNum);
            float[] bgTranslateY = Easing.make(Easing.NO, bg1.translate[1], bg2.translate[1], frNum);
            iframe.mBgMove.scale = bgScale[i];
            iframe.mBgMove.rotate = bgRotate[i];
            iframe.mBgMove.translate[0] = bgTranslateX[i];
            iframe.mBgMove.translate[1] = bgTranslateY[i];

            frames.add(iframe);
        }
        // frame2 is appended as the same object, not a copy, so changes to the returned last frame
        // reach frame2.
        frames.add(frame2);

        Preconditions.checkState(frames.size() == frNum + 1);

        return frames;
    }

    /**
     * Adds or subtracts 2π once, so an angle lands in [0, 2π) only if it lies within one turn of
     * that range; for example, -π/2 becomes 3π/2.
     */
    private double normalizeAngle(double rad) {
        if(rad < 0)
            rad += 2 * Math.PI;
        else if(rad >= 2 * Math.PI)
            rad -= 2 * Math.PI;
        return rad;
    }
}
