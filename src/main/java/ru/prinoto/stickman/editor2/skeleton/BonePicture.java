/*
 * Holds one bone picture: its full bitmap, a thumbnail, x and y pads, and a numeric id. The id
 * comes from a static counter and also names the picture's PNG file.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

public class BonePicture {

    public static final int DEFAULT_LEN = 100;

    Bitmap mBitmap;
    Bitmap mThumb;
    int mXPad;
    int mYPad;

    private static int BONE_PIC_GLOBAL_ID = 0;

    public int mId;

    /**
     * Static fields initialize in order, so the counter is already 0 here. This construction takes
     * id 1, the static block then sets it to 0, and the first ordinary picture gets id 2.
     */
    private static BonePicture mEmpty = new BonePicture();

    BonePicture() {
        mId = ++BONE_PIC_GLOBAL_ID;
    }

    static {
        mEmpty.mId = 0;
    }

    /**
     * Scale bitmap and change pads.
     */
    public void scaleBy(float scaleFactor) {
        mXPad *= scaleFactor;
        mYPad *= scaleFactor;

        mBitmap = Bitmap.createScaledBitmap(mBitmap, (int) (mBitmap.getWidth() * scaleFactor),
                (int) (mBitmap.getHeight() * scaleFactor), true);

        mThumb = Bitmap.createScaledBitmap(mThumb, (int) (mThumb.getWidth() * scaleFactor),
                (int) (mThumb.getHeight() * scaleFactor), true);
    }

    /**
     * Predicts the id the next constructed picture will receive, without consuming it.
     */
    public static int nextId() {
        return BONE_PIC_GLOBAL_ID + 1;
    }

    public static BonePicture empty() {
        return mEmpty;
    }

    public String makeFilename() {
        return "bm_" + mId + ".png";
    }
}
