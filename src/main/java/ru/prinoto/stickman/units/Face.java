/*
 * Pairs a bitmap with a scene and a numeric id. makeFace reuses the scene's face holding an
 * identical bitmap, or creates one numbered one past the highest existing id.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

import ru.prinoto.stickman.utils.BitmapUtils;

public class Face {
    public Bitmap mBitmap;
    public Scene mScene;
    public int mId = -1;
        
    public static Face makeFace(Bitmap bm, Scene scene) {
        for (Face fc : scene.mFaces) {
            if (BitmapUtils.same(bm, fc.mBitmap)) {
                return fc;
            }
        }
        Face f = new Face();
        f.mScene = scene;
        f.mBitmap = bm;
        
        int max = 0;
        for (Face fc : scene.mFaces) {
            max = Math.max(max, fc.mId);
        }
        
        // With existing ids 1 and 3 the new id is 4, and with none it is 1. The new face is not
        // added to scene.mFaces here, so until it is, another call would compute the same id.
        f.mId = max + 1;
        return f;
    }
    
    @Override
    public boolean equals(Object o) {
        // Equality depends only on the class and the id, not on the bitmap.
        return o!= null && o.getClass() == getClass() && mId == ((Face) o).mId;
    }
    
    @Override
    public int hashCode() {
        return BitmapUtils.checksum(mBitmap);
    }
}
