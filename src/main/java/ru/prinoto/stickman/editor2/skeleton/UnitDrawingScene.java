/*
 * Holds the unit being edited, the pictures attached to its bones and its undo history, shared
 * through a lazily created singleton. Pictures are matched to edges by id: an edge's picture id is
 * looked up in the picture list, and each picture keeps a full bitmap, a thumbnail with a marker
 * drawn on it and its pad offsets. Scaling moves the unit's points around its base point and
 * scales every picture by the same factor. copyItem builds a separate scene to copy a saved item
 * file, so the shared instance is not touched.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UnitDrawingScene {

    private static UnitDrawingScene sInstance;

    private List<BonePicture> mPictures = new LinkedList<>();

    private EditUnit mUnit;
    private UndoEditManager mUndoManager = new UndoEditManager();

    /**
     * Created on first call; synchronized so concurrent first calls get one instance.
     */
    public static synchronized UnitDrawingScene getInstance() {
        if (sInstance == null) {
            sInstance = new UnitDrawingScene();
        }
        return sInstance;
    }

    /**
     * Private, but also used by copyItem for a throwaway scene.
     */
    private UnitDrawingScene() {
        mUnit = EditUnit.makeInitUnit(false);
    }

    /**
     * Reset all of the data
     */
    public void reset() {
        // All three are cleared together, leaving no undo step or picture from the previous unit.
        mUnit.reset();
        mUndoManager.cleanUndo();
        mPictures.clear();
    }

    public EditUnit unit() {
        return mUnit;
    }

    public void writeUndo() {
        if (mUnit != null) {
            mUndoManager.writeUndo(mUnit);
        }
    }

    public void undo() {
        mUndoManager.undo(mUnit);
    }

    public List<BonePicture> getBonesPictures() {
        return mPictures;
    }

    /**
     * @param edgeId id of the corresponding edge
     * @param bitmap bitmap to load
     * @param xpad dx
     * @param ypad dy
     */
    public BonePicture updateBonePicture(Context ctx, int edgeId, Bitmap bitmap, int xpad, int ypad) {

        // Reuses the picture with this id when there is one, else creates it and adds it to the
        // list; either way bitmap, thumbnail and pads are replaced.
        BonePicture bone = getPictureById(edgeId, false);
        if (bone == null) {
            bone = new BonePicture();
            bone.mId = edgeId;
            mPictures.add(bone);
        }
        bone.mBitmap = bitmap;
        bone.mThumb = makeThumb(bitmap, xpad, ypad);
        bone.mXPad = xpad;
        bone.mYPad = ypad;

        return bone;
    }

    private Bitmap makeThumb(Bitmap bitmap, int xpad, int ypad) {
        // Thumbnails are at most the bones_elem_height dimension tall; taller bitmaps are scaled
        // down keeping their aspect ratio.
        int maxHeight = (int) StaticContextHolder.mCtx.getResources().getDimension(R.dimen.bones_elem_height);
        Bitmap bm = null;
        float scale = 1;
        if (bitmap.getHeight() > maxHeight) {
            scale = ((float) maxHeight)/bitmap.getHeight();
            bm = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth()*scale), maxHeight, true);
        } else {
            // The marker is drawn onto the result, so a mutable copy is used and the source bitmap
            // stays unmarked.
            bm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);
        paint.setColor(Color.BLACK);

        // The marker line is 100 units long to the right of the pad point, scaled with the bitmap.
        // Example: a 400-pixel-tall bitmap with a maximum of 100 gives scale 0.25, so pad (40, 80)
        // draws from (10, 20) to (35, 20).
        canvas.drawLine(xpad*scale, ypad*scale, xpad*scale + 100*scale, ypad*scale, paint);

        paint.setStyle(Paint.Style.FILL);
        // The circle radii, 8 at the pad point and 4 at the line's end, are not scaled.
        canvas.drawCircle(xpad*scale, ypad*scale, 8, paint);
        canvas.drawCircle(xpad*scale + 100*scale, ypad*scale, 4, paint);

        return bm;
    }

    /**
     * Linear search by id; on a miss returns BonePicture.empty() when transparentByDefault is set,
     * else null.
     */
    public BonePicture getPictureById(int id, boolean transparentByDefault) {
        Iterator<BonePicture> iterator = mPictures.iterator();
        while (iterator.hasNext()) {
            BonePicture elem = iterator.next();
            if (elem.mId == id)
                return elem;
        }
        return transparentByDefault ? BonePicture.empty() : null;
    }

    public Set<BonePicture> getUsedPictures() {
        // A set, so a picture object shared by several edges appears once; edges whose id has no
        // picture are skipped.
        Set<BonePicture> pics = new HashSet<>();

        for (EditEdge edge : mUnit.mEdges) {
            BonePicture pic = getPictureById(edge.getPictureId(), false);

            if (pic == null) {
                continue;
            }

            pics.add(pic);

        }

        return pics;
    }

    /**
     * Example: base point (100, 100) and factor 2 move a point at (150, 90) to (200, 80).
     */
    public void scale(float scaleFactor) {
        Matrix opMatrix = new Matrix();
        opMatrix.setScale(scaleFactor, scaleFactor, mUnit.getBasePoint().x, mUnit.getBasePoint().y);

        for (EditPoint point : mUnit.mPoints) {
            float arr[] = new float[] {point.x, point.y};
            opMatrix.mapPoints(arr);
            point.x = arr[0];
            point.y = arr[1];
        }

        for (BonePicture pic : mPictures) {
            pic.scaleBy(scaleFactor);
        }

        mUnit.updateAssets();
    }

    /**
     * Unlike updateBonePicture, no id is assigned here.
     */
    public BonePicture createPicture(Bitmap bitmap, int xpad, int ypad) {
        BonePicture bone = new BonePicture();
        bone.mBitmap = bitmap;
        bone.mThumb = makeThumb(bitmap, xpad, ypad);
        bone.mXPad = xpad;
        bone.mYPad = ypad;
        mPictures.add(bone);
        return bone;
    }

    /**
     * @param boneId an ID of edge and BonePicture
     * @return a new BonePicture instance attached to existing scene.
     */
    public BonePicture copy(int boneId) {

        // Throws IllegalStateException when no picture has boneId; the copy gets fresh mutable
        // bitmaps and the same pads, and no id is assigned.
        BonePicture src = getPictureById(boneId, false);
        if (src == null) {
            throw new IllegalStateException();
        }

        BonePicture dst = new BonePicture();
        dst.mBitmap = src.mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        dst.mThumb = src.mThumb.copy(Bitmap.Config.ARGB_8888, true);
        dst.mXPad = src.mXPad;
        dst.mYPad = src.mYPad;
        mPictures.add(dst);
        return dst;
    }

    /**
     * @param picId picture id which is also edge.getPictureId()
     * @return edges list using picture with picId specified
     */
    public List<EditEdge> getEdgesUsingPicture(int picId) {
        // Matches by picture id, so every edge sharing the picture is returned, in edge order.
        List<EditEdge > list = new LinkedList<>();

        for (EditEdge edge : mUnit.mEdges) {
            if (edge.getPictureId() == picId) {
                list.add(edge);
            }
        }

        return list;

    }

    public boolean hasUndo() {
        return mUndoManager.isUndoAvailable();
    }

    /**
     * Copy any item file in the same folder to another.
     * @param dir folder
     * @param srcFileName filename with extension
     * @param dstFileName same
     * @throws Exception
     */
    public static void copyItem(String dir, String  srcFileName, String dstFileName) throws Exception {

        String srcPath = new File(dir, srcFileName).getAbsolutePath();
        String dstPath = new File(dir, dstFileName).getAbsolutePath();

        // A fresh scene, not the shared instance, so loading the source leaves the editor's unit
        // untouched.
        UnitDrawingScene tempScene = new UnitDrawingScene();
        CustomUnitIO.loadItemFromPath(srcPath, tempScene);
        Bitmap thumb = ZipUtils.getBitmap(srcPath, "thumb.png");
        // The copy keeps the source thumbnail and takes the destination file name without .ati as
        // its name; exceptions from loading, reading or saving reach the caller.
        CustomUnitIO.save(tempScene, dstPath, dstFileName.replace(".ati", ""), thumb);
    }

    /**
     * Takes item name (like "@:bunny" or "bunny") and return "bunny"
     * @param unitname item name
     * @return string without scene prefix
     */
    public static String extractOwnName(String unitname) {
        // Takes the second colon-separated part: "@:bunny" gives "bunny", while "bunny" stays as
        // is.
        return unitname.contains(":") ? unitname.split(":")[1] : unitname;
    }

    /**
     * Takes item name (like "@:bunny") and return "@",
     * or "" if there is no scene prefix
     * @param unitname unit name
     * @return scene string
     */
    public static String extractSceneName(String unitname) {
        // A null name yields "<null>" instead of throwing.
        if (unitname == null) {
            return "<null>";
        }
        return unitname.contains(":") ? unitname.split(":")[0] : "";
    }
}
