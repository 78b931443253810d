/*
 * Produces arrays of values stepping from a first to a last value, one slot per frame; make picks
 * the curve by its string type and returns null for any type other than NO and CUBIC_IN_OUT.
 */
package ru.prinoto.stickman.interpolator;

public class Easing {

    public static final String NO = "no";
    public static final String CUBIC_IN_OUT = "cubic_in_out";
    public static final String CUBIC_IN = "cubic_in";
    public static final String CUBIC_OUT = "cubic_out";

    public static float[] make(String type, float first, float last, int duration) {

        if (CUBIC_IN_OUT.equals(type)) {
            return Easing.cubicInOut(first, last, duration);
        }
        else if (NO.equals(type))
            return Easing.no(first, last, duration);

        return null;
    }

    private static float[] no(float first, float last, int duration) {
        float[] vals = new float[duration+1];
        // Uses duration + 1 slots, so slot 0 is first and the final slot stays one step short of
        // last.
        float quant = (last - first) / (float)(duration + 1);
        for (int t=0; t<duration+1; t++) {
            vals[t] = t * quant + first;
        }
        return vals;
    }

    /**
     * Returns duration slots, one fewer than no, with a cubic ease-in over the first half and a
     * mirrored ease-out after it: from 0 to 8 over 4 slots the values are 0, 0.5, 4 and 7.5.
     */
    private static float[] cubicInOut(float first, float last, int duration) {
        float[] vals = new float[duration];
        vals[0] = first;
        vals[duration-1] = last;

        float diff = last - first;

        for (int t = 0; t < duration; t++) {
            float tt = t / (duration/2f);
            float val;
            if (tt < 1.0f) {
                val = diff/2 * tt*tt*tt + first;
            } else {
                tt -= 2;
                val =  diff/2 * (tt*tt*tt + 2) + first;
            }
            vals[t] = val;
        }

        return vals;
    }
}
