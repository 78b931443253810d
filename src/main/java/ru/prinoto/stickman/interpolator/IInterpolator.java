/*
 * Contract for turning two key frames into a list of in-between frames.
 */
package ru.prinoto.stickman.interpolator;

import java.util.List;

import ru.prinoto.stickman.units.Frame;

public interface IInterpolator {

    public List<Frame> interpolate(Frame frame1, Frame frame2, int frNum);

}
