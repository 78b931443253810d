/*
 * Loads edge images for units, either from the app's bundled assets or from zip archives, and
 * indexes them by unit name, the two end ids of an edge, a flip flag and a face id. loadAssets
 * picks one loader per requested name. Each loader parses an assets.xml in which unit elements set
 * the current unit name and edgeAsset elements become EdgeAsset records. It then decodes their
 * bitmaps into mEdgeAssetsMap, and the getters rebuild an EdgeKey with the same fields to look
 * entries up.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

/**
 * Here is only stuff needed to unpack and init the assets
 * 
 */
public class UnitAssets {

    private static final String TAG = "UnitAssets";

    /**
     * Lookup key for mEdgeAssetsMap; its fields are public and mutable, so a key must not be
     * changed after it is put in the map or HashMap lookups for it stop matching.
     */
    public static class EdgeKey {

        @Override
        public int hashCode() {
            // Summing start and end makes the hash ignore edge direction, which keeps it
            // consistent with equals; a key with start 3 and end 5 and one with start 5 and end 3
            // both add 8.
            return unitName.hashCode() + start + end + (flipped ? 10000 : 0) + faceId * 37;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof EdgeKey))
                return false;
            EdgeKey oe = (EdgeKey) o;
            // An edge matches in either direction, so (3,5) equals (5,3), but unit name, flip flag
            // and face id must all match exactly.
            if ((start == oe.start && end == oe.end || end == oe.start && start == oe.end) && unitName.equals(oe.unitName)
                    && flipped == oe.flipped && faceId == oe.faceId) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Restores the constructor defaults, so one instance can be refilled and reused as a probe
         * key.
         */
        public void reset() {
            unitName = "";
            start = -1;
            end = -1;
            flipped = false;
            faceId = -1;
        }

        public EdgeKey() {

        }

        public EdgeKey(EdgeKey src) {
            unitName = src.unitName;
            start = src.start;
            end = src.end;
            flipped = src.flipped;
            faceId = src.faceId;
        }

        public String unitName = "";
        public int start = -1;
        public int end = -1;
        public int faceId = -1;
        public boolean flipped = false;
    }

    /**
     * Holds every loaded asset, for all units and faces, so later loads of the same key replace
     * earlier ones.
     */
    private Map<EdgeKey, EdgeAsset> mEdgeAssetsMap = new HashMap<EdgeKey, EdgeAsset>();

    private Context mCtx;
    
    protected UnitAssets(Context ctx) {
        mCtx = ctx;
    }
    
    /**
     * The first matching check decides the loader, so a name that satisfies several Scene
     * predicates is loaded as common before custom before external-pack.
     */
    public static UnitAssets loadAssets(Scene scene, Set<String> unitResToLoad) throws Exception {
        UnitAssets assets = new UnitAssets(scene.getContext());
        for (String unitName : unitResToLoad) {
            if (Scene.isItemCommon(unitName)) {
                assets.loadCommonItemAssets(unitName);
            } else if (Scene.isItemCustom(unitName)) {
                assets.loadCustomItemAssets(unitName);
            } else if (Scene.isItemFromExternalPack(unitName)) {
                assets.loadExternalPackAssets(unitName);
            } else {
                assets.loadOwnItemAssets(unitName);
            }
        }
        return assets;
    }
    
    /**
     * Linear scan over all keys; face entries carry the default unit name "", so asking for "" is
     * true once any face was added.
     */
    public boolean isItemAssetsLoaded(String itemName) {
        for (EdgeKey edge : mEdgeAssetsMap.keySet()) {
            if (edge.unitName.equals(itemName)) {
                return true;
            }
        }
        return false;
    }

    // part from this scene
    public void loadOwnItemAssets(String itemName) throws Exception {
        Log.d(TAG, "Loading a scene's part: " + itemName);
        String ownName = Scene.extractOwnName(itemName);
        String packName = Scene.extractSceneName(itemName);
        // For example, a scene "park" with part "tree" reads scenes/park/tree/assets.xml from the
        // bundled assets.
        String itemDir = "scenes/" + packName + "/" + ownName + "/";

        readNativeAssets(itemDir, "assets.xml");
    }

    // common item
    public void loadCommonItemAssets(String itemName) throws Exception {
        Log.d(TAG, "Loading an external item: " + itemName);
        readNativeAssets("items/" + itemName + "/", "assets.xml");
    }

    // item from some other scene
    public void loadExternalPackAssets(String fullName) throws Exception {
        String packName = Scene.extractSceneName(fullName);
        String itemName = Scene.extractOwnName(fullName);

        // Looks first in the pack's items directory for <item>.ati, then falls back to a per-pack
        // subfolder of the read-only custom items dir without checking that it exists.
        String fullPath = new File(ExternalPack.getPath(packName, ExternalPack.ASSET.ITEMS), itemName
                + ".ati").getAbsolutePath();
        if (!new File(fullPath).exists())
        {
            fullPath = StickmanApp.getCustomROItemsDir().getAbsolutePath() + "/" + packName + "/"
                    + itemName + ".ati";
        }
        loadItemFromArchive(fullPath, packName);
    }

    public void loadCustomItemAssets(String itemName) throws Exception {
        String ownName = Scene.extractOwnName(itemName) + ".ati";
        String filename = StickmanApp.getCustomItemsDir() + "/" + ownName;
        // A writable custom item takes precedence over a read-only one of the same name.
        if (!FileUtils.exists(filename)) {
            filename = StickmanApp.getCustomROItemsDir() + "/" + ownName;
        }
        // Throws IllegalArgumentException when the .ati file exists in neither directory.
        Preconditions.checkArgument(new File(filename).exists());
        loadItemFromArchive(filename, "@");
    }

    private boolean isUnpacked(String packName) {
        // True when an entry named after the pack exists under PACKS_DIR.
        return new File(StickmanApp.PACKS_DIR, packName).exists();
    }

    public void loadItemFromArchive(String fullPath, String packName) throws Exception {
        List<EdgeAsset> assetsToLoad = new LinkedList<EdgeAsset>();
        // The whole assets.xml entry is read out of the zip into memory before parsing.
        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(fullPath, "assets.xml");

        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser detect the encoding from the document itself.
        parser.setInput(new ByteArrayInputStream(bos.toByteArray()), null);
        // Each edgeAsset is tagged with the enclosing unit's name, or "" when it sits outside a
        // unit.
        String curUnitName = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }

                    if (name.equalsIgnoreCase("unit")) {
                        curUnitName = parser.getAttributeValue("", "name");
                    } else if (name.equalsIgnoreCase("edgeAsset")) {
                        EdgeAsset asset = makePngAsset(parser, curUnitName);
                        assetsToLoad.add(asset);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("edgeAsset")) {
                        // do nothing
                    } else if (name.equalsIgnoreCase("unit")) {
                        curUnitName = null; // reset name after the end of
                        // unit
                    }
                    break;
            }
            eventType = parser.next();
        }

        initCustomDrawables(assetsToLoad, fullPath);
    }

    /**
     * Same parse as loadItemFromArchive, but the XML and the images come from the app's
     * AssetManager under assetsDir, and the stream is closed after parsing.
     */
    private void readNativeAssets(String assetsDir, String assetsFilename) throws Exception {
        List<EdgeAsset> assetsToLoad = new LinkedList<EdgeAsset>();
        AssetManager assetMan = mCtx.getAssets();
        InputStream is = assetMan.open(assetsDir + assetsFilename);

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        String curUnitName = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }

                    if (name.equalsIgnoreCase("unit")) {
                        curUnitName = parser.getAttributeValue("", "name");
                    } else if (name.equalsIgnoreCase("edgeAsset")) {
                        EdgeAsset asset = makePngAsset(parser, curUnitName);
                        if (asset != null) {
                            assetsToLoad.add(asset);
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("edgeAsset")) {
                        // do nothing
                    } else if (name.equalsIgnoreCase("unit")) {
                        curUnitName = null; // reset name after the end of
                        // unit
                    }
                    break;
            }
            eventType = parser.next();
        }

        is.close();

        initNativeDrawables(assetsToLoad, assetsDir);
    }

    /**
     * Integer.parseInt throws NumberFormatException when start, end, x_offset or y_offset is
     * missing or not a number, which aborts the whole load.
     */
    private EdgeAsset makePngAsset(XmlPullParser parser, String unitName) {
        EdgeAsset asset = new EdgeAsset();
        // Outside a unit the name is null; EdgeKey's default "" is taken, as the key hashes it.
        asset.unit_name = unitName == null ? "" : unitName;
        asset.start = Integer.parseInt(parser.getAttributeValue("", "start"));
        asset.end = Integer.parseInt(parser.getAttributeValue("", "end"));
        asset.x_offset = Integer.parseInt(parser.getAttributeValue("", "x_offset"));
        asset.y_offset = Integer.parseInt(parser.getAttributeValue("", "y_offset"));
        // Keeps a copy of the parsed offsets, since x_offset and y_offset are public and may be
        // changed later.
        asset.x_orig_offset = asset.x_offset;
        asset.y_orig_offset = asset.y_offset;
        String sweight = parser.getAttributeValue("", "weight");
        // A missing or empty weight becomes 0.
        asset.weight = TextUtils.isEmpty(sweight) ? 0 : Integer.parseInt(sweight);
        asset.bm_name = parser.getAttributeValue("", "bm");
        // Boolean.parseBoolean gives false for a missing attribute and for anything but "true" in
        // any case.
        asset.flipped = Boolean.parseBoolean(parser.getAttributeValue("", "flipped"));
        return asset;
    }

    /**
     * faceId stays -1 in these keys, matching the probe keys built by getDrawable.
     */
    private void initCustomDrawables(List<EdgeAsset> assets, String filename) throws IOException {
        for (EdgeAsset asset : assets) {
            EdgeKey e = new EdgeKey();
            e.unitName = asset.unit_name;
            e.start = asset.start;
            e.end = asset.end;
            e.flipped = asset.flipped;

            // Each bitmap is read from the same archive, using bm_name as the entry name.
            asset.bitmap = ZipUtils.getBitmap(filename, asset.bm_name);

            mEdgeAssetsMap.remove(e); // overwriting doesn't work on the key
            mEdgeAssetsMap.put(e, asset);
        }
    }

    private void initNativeDrawables(List<EdgeAsset> assets, String dir) throws IOException {
        AssetManager assetMan = mCtx.getAssets();
        for (EdgeAsset asset : assets) {
            EdgeKey e = new EdgeKey();
            e.unitName = asset.unit_name;
            e.start = asset.start;
            e.end = asset.end;
            e.flipped = asset.flipped;
            // For example, dir "items/hat/" and bm "brim.png" give "items/hat/brim.png".
            asset.mFullPath = dir + asset.bm_name;

            InputStream is = assetMan.open(asset.mFullPath);
            // Only names ending in .png are decoded; other assets are still stored, with a null
            // bitmap.
            if (asset.bm_name.endsWith(".png")) {
                prepareBitmapFromPNG(asset, is);
            }
            IOUtils.closeQuietly(is);
            mEdgeAssetsMap.put(e, asset);
        }
    }

    private void prepareBitmapFromPNG(EdgeAsset asset, InputStream is) {
        asset.bitmap = BitmapFactory.decodeStream(is);
    }

    /**
     * Builds a probe key with faceId -1, so it finds unit edges but never face entries.
     */
    public EdgeAsset getDrawable(String unitName, int startId, int endId, boolean flipped) {
        EdgeKey e = new EdgeKey();
        e.unitName = unitName;
        e.start = startId;
        e.end = endId;
        e.flipped = flipped;
        return mEdgeAssetsMap.get(e);
    }

    public EdgeAsset getDrawable(EdgeKey keyEdge) {
        return mEdgeAssetsMap.get(keyEdge);
    }

    /**
     * Result order follows HashMap iteration and is not guaranteed.
     */
    public List<EdgeAsset> getDrawables(String unitName) {
        LinkedList<EdgeAsset> ds = new LinkedList<EdgeAsset>();
        for (EdgeKey e : mEdgeAssetsMap.keySet()) {
            if (e.unitName.equals(unitName)) {
                ds.add(mEdgeAssetsMap.get(e));
            }
        }
        return ds;
    }

    protected int getEdgeWeight(String unitName, int startId, int endId, boolean flipped) {
        EdgeAsset ea = getDrawable(unitName, startId, endId, flipped);
        // Only a flipped lookup falls back to the unflipped edge, so a unit without flipped images
        // reuses the normal weight.
        if (flipped && ea == null) {
            ea = getDrawable(unitName, startId, endId, false);
        }
        // -1 means no asset exists for the edge in either orientation.
        return ea == null ? -1 : ea.weight;
    }

    /**
     * The key keeps the default unit name "" and ends -1, so the entry is told apart from other
     * keys only by faceId.
     */
    public void addAssetWithFace(Face face) {
        EdgeKey e = new EdgeKey();
        e.faceId = face.mId;
        e.flipped = false;

        EdgeAsset asset = new EdgeAsset();
        asset.bitmap = face.mBitmap;
        asset.x_offset = -2;
        // Centres the face vertically on the edge; a 40-pixel-tall bitmap gives -20, and a
        // 41-pixel one also gives -20 because integer division truncates toward zero.
        asset.y_offset = -face.mBitmap.getHeight() / 2;

        mEdgeAssetsMap.put(e, asset);
    }

    /**
     * Inner (non-static) class, so instances are created through a UnitAssets instance.
     */
    public class EdgeAsset implements Comparable<EdgeAsset> {
        EdgeAsset() {
        }

        /**
         * Copies geometry, weight, flip flag, name and bitmap reference, leaving unit_name,
         * flippable and mFullPath at their defaults.
         */
        EdgeAsset(EdgeAsset src) {
            start = src.start;
            end = src.end;
            bm_name = src.bm_name;
            bitmap = src.bitmap;
            x_offset = src.x_offset;
            y_offset = src.y_offset;
            weight = src.weight;
            flipped = src.flipped;
            x_orig_offset = src.x_orig_offset;
            y_orig_offset = src.y_orig_offset;
        }

        public String unit_name;
        public boolean flipped = false;
        public boolean flippable = false;
        private int start;
        private int end;
        public String bm_name;
        public Bitmap bitmap;
        public int x_offset;
        public int y_offset;
        public int weight;

        @Override
        public int compareTo(EdgeAsset another) {
            // Orders assets by ascending weight; weights 2 and 5 give -3, so the weight-2 asset
            // sorts first.
            return this.weight - another.weight;
        }

        // this offset is never changed
        private int x_orig_offset;
        private int y_orig_offset;
        private String mFullPath;
    }

}
