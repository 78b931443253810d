/*
 * An LRU cache of background bitmaps, keyed by background string and bounded by byte count. On a
 * miss, LruCache.get calls create. The key "%" rasterizes an SVG asset as a square the size of the
 * shorter screen side. Any other key must be user-made. Its zip is searched in the writable
 * directory first and then the read-only one, taking bg.png before bg.jpg, and falling back to a
 * red stub.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.LruCache;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.SVGUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

public class BackgroundBitmapsHeap extends LruCache<String, Bitmap> {
    private static final String TAG = "BackgroundBitmapsHeap";

    /**
     * 24 * 1024 * 1024 = 25,165,824 bytes, compared against the byte sizes from sizeOf.
     */
    private static int CACHE_SIZE = 1024 * 1024 * 24; // 24Mb
    private static BackgroundBitmapsHeap sInstance = new BackgroundBitmapsHeap(CACHE_SIZE);
    private static Bitmap sStub = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    static {
        sStub.eraseColor(Color.RED);
    }

    public static synchronized BackgroundBitmapsHeap getInstance() {
        return sInstance;
    }

    public BackgroundBitmapsHeap(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // An ARGB_8888 bitmap of 1080x1920 counts 1080 * 1920 * 4 = 8,294,400 bytes, so three such
        // backgrounds fit and a fourth evicts the oldest.
        return value.getByteCount();
    }

    @Override
    protected Bitmap create(String bgString) {
        Bitmap ret = null;
        Log.d(TAG, "creating " + bgString);

        if (bgString.equals("%")) {
            int size = Math.min(ScrProps.screenWidth, ScrProps.screenHeight);
            ret = SVGUtils.rasterSVG(size, size, "vector_icon_bw.svg", 0, 1F);
        } else {
            // checkArgument throws IllegalArgumentException for any other type, such as "#ffffff"
            // or "scene:name".
            Preconditions.checkArgument(BackgroundData.getBgType(bgString) == BackgroundData.BG_TYPE.BG_USER_MADE);
            try {
                File arch = new File(BackgroundData.makePathToUsermade(Scene.extractOwnName(bgString)));
                if (!arch.exists()) {
                	arch = new File(BackgroundData.makePathToUsermadeRO(Scene.extractOwnName(bgString)));
                }
                if (ZipUtils.hasFile(arch.getAbsolutePath(), "bg.png")) {
                    ret = ZipUtils.getBitmap(arch, "bg.png");
                } else if (ZipUtils.hasFile(arch.getAbsolutePath(), "bg.jpg")) {
                    ret = ZipUtils.getBitmap(arch, "bg.jpg");
                } else {
                    ret = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (ret == null) {
                // A missing archive, missing image or IOException all yield the shared 100x100 red
                // stub. It is cached under this key like a real bitmap.
                ret = sStub;
            }
        }

        return ret;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // Only logs the key.
        Log.d(TAG, "evicted" + key);
    }
}
