/*
 * Holds a background as a single string whose shape decides its type: a color such as "#ffffff",
 * "scene:name", "pack.zip:name" or "usermade:name". Solid backgrounds are parsed into colors,
 * while the others are fetched as bitmaps from BackgroundBitmapsHeap using the whole string as the
 * key. The static helpers classify strings, build asset and zip paths, load thumbnails and unpack
 * pack images. BgDrawer draws either kind onto a canvas.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.PictureMove;

public class BackgroundData {

    public enum BG_TYPE {
        BG_EMBEDDED,
        BG_SOLID,
        BG_PACK, // from external packs
        BG_USER_MADE
    }

    /**
     * The default is opaque white, which getBgType classifies as solid.
     */
    private String mStringBg = "#ffffff";

    /**
     * @param source
     * @param bgRaw raw string representation
     */
    public BackgroundData(Scene source, String bgRaw) {
        mStringBg = bgRaw;
    }
    
    /**
     * Returns null for solid backgrounds and for a missing user-made archive. IOException from
     * assets or zips propagates to the caller.
     */
    public static Bitmap getThumb(String bgname) throws IOException {
       Bitmap bm = null;
       BG_TYPE type = getBgType(bgname);
       switch (type) {
       case BG_EMBEDDED:
           String ownName = Scene.extractOwnName(bgname);
           String sceneName = Scene.extractSceneName(bgname);
           InputStream is = null;
           try {
               Context ctx = StickmanApp.sInstance;
               // An empty scene part falls back to the shared "common" folder, for example
               // bgs/common/<own>/thumb.png.
               if (!TextUtils.isEmpty(sceneName)) {
                   is = ctx.getAssets().open(makePathToOwn(sceneName, ownName)
                           + "/thumb.png");
               } else {
                   is = ctx.getAssets().open(
                           makePathToOwn("common", ownName) + "/thumb.png");
               }
               bm = BitmapFactory.decodeStream(is);
           } finally {
              // Runs even when open throws, while is is still null.
              IOUtils.closeQuietly(is);
           }

           break;
       case BG_USER_MADE:
           // Thumbnails look only in CUSTOM_BG_DIR, whereas BackgroundBitmapsHeap also tries
           // CUSTOM_BG_DIR_RO.
           File arch = new File(StickmanApp.CUSTOM_BG_DIR, Scene.extractOwnName(bgname) + ".zip");
           if (arch.exists()) {
               bm = ZipUtils.getBitmap(arch, "thumb.png");
           }
           break;
       case BG_PACK:
           bm = ZipUtils.getBitmap(pathToExternalPackZip(bgname),
                   "thumb.png");
       default:
           break;
       }
       
       return bm;
    }

    /**
     * The order of checks matters. The pack pattern needs a dot before a colon, so "usermade:x"
     * fails it and reaches the prefix test, while "a.zip:x" is a pack. Any string without a colon,
     * such as "#ff0000", is solid.
     */
    public static BG_TYPE getBgType(String stringBg) {
        BG_TYPE type = BG_TYPE.BG_SOLID;
        if (stringBg.contains(":")) {
            if (stringBg.matches(".+\\..+:.+")) { // "pack.zip:name"
                type = BG_TYPE.BG_PACK;
            } else if (stringBg.startsWith("usermade:")) { // "usermade:
                                                         // name"
                type = BG_TYPE.BG_USER_MADE;
            } else { // "scene:name"
                type = BG_TYPE.BG_EMBEDDED;
            }
        } else {
            type = BG_TYPE.BG_SOLID;
        }

        return type;
    }

    public int getSolid() {
        // Only valid for solid strings. Color.parseColor throws IllegalArgumentException on text
        // it cannot parse, such as "scene:name".
        return Color.parseColor(mStringBg);
    }

    public void setSolid(int solid) {
        // Opaque red 0xFFFF0000 is stored as "#ffff0000", transparent 0 as "#00000000".
        mStringBg = String.format("#%08x", solid);
    }

    public boolean isSolid() {
        return getBgType(mStringBg) == BG_TYPE.BG_SOLID;
    }

    public boolean isBm() {
        return !isSolid();
    }

    public Bitmap getBm(Scene scene) {
        // A cache miss loads the bitmap synchronously through BackgroundBitmapsHeap.create.
        return BackgroundBitmapsHeap.getInstance().get(mStringBg);
    }

    public BG_TYPE getType() {
        return getBgType(mStringBg);
    }

    @Override
    public String toString() {
        return mStringBg;
    }

    public static boolean isVector(String bgString) {
        // Vector backgrounds are embedded ones from the "common" scene folder.
        return getBgType(bgString) == BackgroundData.BG_TYPE.BG_EMBEDDED
                && "common".equals(Scene.extractSceneName(bgString));
    }

    /**
     * common, bg > bgs/common/bg
     */
    public static String makePathToOwn(String sceneName, String bgName) {
        return "bgs/" + sceneName + "/" + bgName;
    }

    /**
     * bg > CUSTOM_BG_DIR/bg.zip
     */
    public static String makePathToUsermade(String bgName) {
    	return (new File(StickmanApp.CUSTOM_BG_DIR, bgName + ".zip")).getAbsolutePath();
    }
    
    public static String makePathToUsermadeRO(String bgName) {
    	return (new File(StickmanApp.CUSTOM_BG_DIR_RO, bgName + ".zip")).getAbsolutePath();
    }

    public static String pathToExternalPackZip(String bgname) {
        String ownName = Scene.extractOwnName(bgname);
        String sceneName = Scene.extractSceneName(bgname);

        // Each pack keeps one zip per background, named after the background's own name, in the
        // pack's BGS directory.
        return ExternalPack.getPath(sceneName, ExternalPack.ASSET.BGS) + "/" + ownName + ".zip";
    }

    /**
     * Из упакованной фоновой картинки, извлекает ее в директорию с паками
     * 
     * @throws IOException
     */
    public static String prepareExternalPackBg(String bgname) throws IOException {
        File bgArchive = new File(pathToExternalPackZip(bgname));
        if (!bgArchive.exists()) {
            return null;
        }

        File dir = bgArchive.getParentFile();
        ZipUtils.unpack(bgArchive.toString(), "bg.png", dir.toString()); // извлекаем

        String ownName = Scene.extractOwnName(bgname);
        File unpacked = new File(dir, "bg.png");
        File newfile = new File(dir, ownName + ".png");
        // Every pack zip holds an entry named bg.png, and all are extracted into the same
        // directory. Renaming to the own name keeps one background from overwriting another.
        unpacked.renameTo(newfile);

        return newfile.getAbsolutePath();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BackgroundData)) {
            return false;
        }
        BackgroundData bg = (BackgroundData) o;
        // TextUtils.equals also treats two null strings as equal.
        return TextUtils.equals(bg.mStringBg, mStringBg);
    }

    @Override
    public int hashCode() {
        // Null and empty strings both hash to 0, which stays consistent with equals.
        if (TextUtils.isEmpty(mStringBg)) {
            return 0;
        } else {
            return mStringBg.hashCode();
        }
    }

    public static class BgDrawer {
        public static void draw(BackgroundData bg, Canvas canvas, Paint paint, PictureMove pm,
                Scene scene, boolean isPreview) {
            // While some unit is unlocked, the background is drawn with the pale filter, except in
            // previews.
            boolean lockExceptOn = !TextUtils.isEmpty(scene.getUnlockedUnitName());
            paint.setColorFilter(lockExceptOn && !isPreview ? GraphicUtils.sPaleFilter : null);
            if (BackgroundData.getBgType(bg.mStringBg) != BG_TYPE.BG_SOLID) {
                // The shared matrix is reset first so that the PictureMove transform from an
                // earlier draw does not pile up.
                sOpMatrix.reset();
                pm.applyToMatrix(sOpMatrix);
                Bitmap bmOrig = BackgroundBitmapsHeap.getInstance().get(bg.mStringBg);
                canvas.drawBitmap(bmOrig, sOpMatrix, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(bg.getSolid());
                // Solid backgrounds fill the whole scene rectangle with the parsed color.
                canvas.drawRect(0, 0, scene.mSize.w, scene.mSize.h, paint);
            }
            // Cleared so that later draws with the same Paint are not tinted.
            paint.setColorFilter(null); // restore default filter
        }

        private static Matrix sOpMatrix = new Matrix();
    }
}
