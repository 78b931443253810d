/*
 * Holds a background's scale, rotation in degrees and translation, and turns them into a Matrix or
 * a four-number text form. serialize and deserialize share the order scale, rotate, x, y.
 */
package ru.prinoto.stickman.background;

import android.graphics.Matrix;

import java.util.Scanner;

/**
 * Movement and rotation represented as matrix
 */
public class PictureMove implements Cloneable {
    public float rotate; // in degrees!!
    public float[] translate = new float[2];

    public float scale;

    public PictureMove() {
        reset();
        reset();
    }

    public void reset() {
        rotate = 0;
        translate[0] = 0;
        translate[1] = 0;
        scale = 1f;
    }

    @Override
    public String toString() {
        return "r: " + rotate + " t: " + translate[0] + " " + translate[1] + " s:" + scale;
    }
    public String serialize() {
        return scale + " " + rotate + " " + translate[0] + " " + translate[1];
    }
    /**
     * All four numbers are parsed before any field is assigned, so malformed or short input only
     * logs and leaves the object unchanged. Example: "1.5 90.0 10.0 -4.0" gives scale 1.5, rotate
     * 90, translate (10, -4).
     */
    public void deserialize(String src) {
        try {
            Scanner sc = new Scanner(src);

            float s = Float.parseFloat(sc.next());
            float r = Float.parseFloat(sc.next());
            float tX = Float.parseFloat(sc.next());
            float tY = Float.parseFloat(sc.next());

            scale = s;
            rotate = r;
            translate[0] = tX;
            translate[1] = tY;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Copies into this object's own translate array rather than sharing src's, so later edits to
     * either one do not affect the other.
     */
    public void set(PictureMove src) {
        reset();
        this.rotate = src.rotate;
        this.translate[0] = src.translate[0];
        this.translate[1] = src.translate[1];
        this.scale = src.scale;
    }

    /**
     * Order is default scale, user scale, rotation about the origin (not the image centre), then
     * translation. Example: defaultScale 2 and scale 1.5 give a net scale of 3 before rotating.
     */
    public void applyToMatrix(Matrix m, float defaultScale) {
        m.reset();
        m.setScale(defaultScale, defaultScale);
        m.postScale(scale, scale);
        m.postRotate(rotate);
        m.postTranslate(translate[0], translate[1]);
    }
    /**
     * Same as the version above without a default scale.
     */
    public void applyToMatrix(Matrix m) {
        m.reset();
        m.setScale(scale, scale);
        m.postRotate(rotate);
        m.postTranslate(translate[0], translate[1]);
    }
    
    @Override
    public PictureMove clone() throws CloneNotSupportedException {
        // The copy is built with new and set, so it gets its own translate array.
        super.clone();
        PictureMove m = new PictureMove();
        m.set(this);
        return m;
    }
}
