/*
 * Reads and writes scene data. A pull parser turns model XML into frames, units and points (or a
 * single unit for an item), and a serializer writes the same element and attribute layout back.
 * The save and load routines pack or unpack that XML inside a zip archive, together with
 * thumbnails, audio, a background, face images, the item files that units use and a metadata JSON
 * entry. Points are tied to their unit while parsing, and links between attached points are kept
 * as a unit name plus a point id. Loading extracts item files from the archive before the model is
 * handed to scene.load, then restores audio, background, faces and metadata on the scene.
 */
package ru.prinoto.stickman.units;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import roboguice.util.Ln;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.utils.AudioUtils;

/**
 * Every member is static and the only field is a constant, so no state is kept between calls.
 */
public class SceneHelper {

    private static final String TAG = "stickman:SceneHelper";

    /**
     * Builds a Unit from an item model. A unit element creates the instance through UnitsFactory
     * for the given frame, and each point element is parsed and added to the current unit. The
     * unit element must therefore come before its points. If there are several unit elements, the
     * last one created is returned.
     */
    static Unit parseItemModel(InputStream is, Frame neededFrame) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser(); //Create Pull Parser
        parser.setInput(is, null); //Set xml file as input
        int eventType = parser.getEventType();
        Unit u = null;
        //Run while not reach end of document
        while (eventType!= XmlPullParser.END_DOCUMENT) {

            switch (eventType){
                //When start of document is reached, do nothing
                case XmlPullParser.START_DOCUMENT:
                    break;
                //When start tag is found
                case XmlPullParser.START_TAG:
                    //Read tag name
                    String tagName = parser.getName();
                    if(tagName.equalsIgnoreCase("unit")){
                        //Get additional info
                        String uname = parser.getAttributeValue("","name");
                        String utype = parser.getAttributeValue("","type");
                        u = UnitsFactory.createInstance(utype, neededFrame);
                        String umeta = parser.getAttributeValue("", "meta");
                        if (!TextUtils.isEmpty(umeta)) {
                            // Metadata is stored URL-encoded in the attribute (serialize encodes
                            // it with URLEncoder), so it is decoded here.
                            u.setMetadata(URLDecoder.decode(umeta, "UTF-8"));
                        }
                        u.setName(uname);
                    }
                    else if (tagName.equalsIgnoreCase("point")){
                        UPoint point = parsePointData(parser, u);
                        u.addPoint(point);
                    }
                    break;
            }
            //Jump to next event
            eventType = parser.next();
        }
        return u;
    }

    /**
     * Reads one point element. x, y and id are required integers, so an absent or non-numeric
     * value throws NumberFormatException out of the caller's parser loop.
     */
    private static UPoint parsePointData(XmlPullParser parser, Unit ownUnit) {
        int x = Integer.parseInt(parser.getAttributeValue("", "x"));
        int y = Integer.parseInt(parser.getAttributeValue("", "y"));
        int id = Integer.parseInt(parser.getAttributeValue("", "id"));
        UPoint p = new UPoint(x,y);
        p.setId(id);
        p.setOwnUnit(ownUnit);

        // Boolean.parseBoolean gives false when the attribute is absent, so only an explicit
        // "true" marks the point fixed.
        p.mFixed = Boolean.parseBoolean(parser.getAttributeValue("","fixed"));
        // 1 = master, 2 = slave
        String attachable = parser.getAttributeValue("","attachable");
        // Any non-empty value other than "master" counts as slave (2). When the attribute is
        // absent, mAttachable is left untouched and the attached attribute is not read.
        if (!TextUtils.isEmpty(attachable)) {
            if (attachable.equals("master")) {
                p.mAttachable = 1;
            } else {
                p.mAttachable = 2;
            }
            String attached = parser.getAttributeValue("","attached");
            if (!TextUtils.isEmpty(attached)) {
                // The value has the form unitName&pointId. For example, "hero#2&5" gives
                // mAttachedUnitName "hero#2" and mAttachedId 5, and any other number of parts
                // fails checkState.
                String[] parts = attached.split("&");
                Preconditions.checkState(parts.length == 2);
                p.mAttachedId = Integer.parseInt(parts[1]);
                p.mAttachedUnitName = parts[0];
            }
        }
        // A base point has no parent, and every other point must carry a numeric par attribute.
        boolean isBase = Boolean.parseBoolean(parser.getAttributeValue("", "base"));
        if (isBase)
            p.setBase(isBase);
        else {
            int parent_id = Integer.parseInt(parser.getAttributeValue("", "par"));
            p.mParentId = parent_id;
        }

        String name = parser.getAttributeValue("", "name");
        if (!TextUtils.isEmpty(name)) {
            p.mSemanticName = name;
        }
        return p;
    }

    /**
     * Fills the scene from a scene model. A frame element opens a new Frame, a unit element
     * creates a unit for the current frame, and point elements feed the current unit. End tags
     * then commit the unit to its frame and the frame to scene.mFrames. Nesting must be scene >
     * frame > unit > point. Returns the unit names with any #-suffix removed, so several copies of
     * one item give a single entry.
     */
    static Set<String> parseSceneModel(Scene scene, InputStream is) throws XmlPullParserException, IOException {
        Set<String> unitNames = new HashSet<String>();
        // mFrames is replaced here, while scene.mFaces is only appended to within this method.
        scene.mFrames = new ArrayList<Frame>();
        XmlPullParser parser = Xml.newPullParser(); //Create Pull Parser
        parser.setInput(is, null); //Set xml file as input

        int eventType = parser.getEventType();
        Frame frame = null;
        Unit unit = null;
        //Run while not reach end of document
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                //When start of document is reached, do nothing
                case XmlPullParser.START_DOCUMENT:
                    break;
                //When start tag is found
                case XmlPullParser.START_TAG:
                    //Read tag name
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("unit")) {
                        String utype = parser.getAttributeValue("", "type");
                        unit = UnitsFactory.createInstance(utype, frame);
                        String umeta = parser.getAttributeValue("", "meta");
                        if (!TextUtils.isEmpty(umeta))
                            unit.setMetadata(URLDecoder.decode(umeta, "UTF-8"));
                        String salpha = parser.getAttributeValue("", "alpha");
                        if (!TextUtils.isEmpty(salpha))
                            unit.mAlpha = Float.parseFloat(salpha);
                        String sscale = parser.getAttributeValue("", "scale");
                        if (!TextUtils.isEmpty(sscale))
                            unit.mScale = Float.parseFloat(sscale);
                        String sface = parser.getAttributeValue("", "faceId");
                        if (!TextUtils.isEmpty(sface)) {
                            int id = Integer.parseInt(sface);
                            // A faceId of -1 means no face. Any other id adds a new Face to the
                            // scene for this unit.
                            if (id != -1) {
                                Face face = new Face();
                                face.mScene = scene;
                                face.mId = id;
                                scene.mFaces.add(face);
                                unit.mFaceId = face.mId;
                            }
                        }
                        String sarrange = parser.getAttributeValue("", "arrange");
                        if (!TextUtils.isEmpty(sarrange)) {
                            unit.setArrange(Integer.parseInt(sarrange));
                        }

                        String uname = parser.getAttributeValue("", "name");
                        // A name whose scene part is empty gets the "common:" prefix, so every
                        // stored name carries a prefix.
                        if (TextUtils.isEmpty(Scene.extractSceneName(uname))) {
                            uname = "common:" + uname;
                        }
                        unit.setName(uname);
                        unit.mFlipped = Boolean.parseBoolean(parser.getAttributeValue("", "flipped"));

                        // The name is recorded without its #-suffix; for example, "common:box#1"
                        // and "common:box#2" both add "common:box".
                        unitNames.add(SceneHelper.removeNumber(uname));
                    } else if (tagName.equalsIgnoreCase("point")) {
                        UPoint point = parsePointData(parser, unit);
                        unit.addPoint(point);
                    } else if (tagName.equalsIgnoreCase("frame")) {
                        int id = Integer.parseInt(parser.getAttributeValue("", "id"));
                        frame = new Frame(scene, id);
                        String sbg = parser.getAttributeValue("", "bg");
                        if (!TextUtils.isEmpty(sbg))
                            frame.mBgMove.deserialize(sbg);
                    } else if (tagName.equalsIgnoreCase("scene")) {
                        String sw = parser.getAttributeValue("", "w");
                        String sh = parser.getAttributeValue("", "h");
                        if (!TextUtils.isEmpty(sw) && !TextUtils.isEmpty(sh)) {
                            // The size is set only when both w and h are present; otherwise mSize
                            // keeps its earlier value.
                            scene.mSize = SceneSize.findSize(Integer.parseInt(sw), Integer.parseInt(sh));
                        }
                        String ifrs = parser.getAttributeValue("", "interframes");
                        // A missing interframes attribute falls back to the second entry of the
                        // settings array INTERFRAMES_NUMBER.
                        scene.mInterframesNum = TextUtils.isEmpty(ifrs)? StickmanApp.getSettings().INTERFRAMES_NUMBER[1] : Integer.parseInt(ifrs);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("unit")) {
                        // The unit is attached to its frame only at its closing tag, after all its
                        // points have been added.
                        frame.addUnit(unit);
                        unit = null;
                    } else if (tagName.equalsIgnoreCase("frame")) {
                        scene.mFrames.add(frame);
                        frame = null;
                    }
                    break;
            }
            //Jump to next event
            eventType = parser.next();
        }

        return unitNames;
    }

    /**
     * Returns the part before the first '#', so "hero#3" becomes "hero". A name without '#' is
     * returned unchanged.
     */
    public static String removeNumber(String name) {
        if (name.contains("#")) {
            return name.split("#")[0];
        } else {
            return name;
        }
    }

    /**
     * Writes the scene as XML in the layout parseSceneModel reads. There is one scene element
     * holding the size, interframe count and app version code, then each initialized frame with
     * its units and their points. The caller takes the text from the returned StringWriter.
     */
    public static StringWriter serialize(Scene scene) throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "scene");
        serializer.attribute("", "version_code", "" + EnvUtils.getVersionCode());
        serializer.attribute("", "w", "" + scene.mSize.w);
        serializer.attribute("", "h", "" + scene.mSize.h);
        serializer.attribute("", "interframes", ""+scene.mInterframesNum);

        for (Frame f : scene.getFrames()) {
            // Frames with id -1 are skipped, so they are not written to the saved model.
            if (f.getId() == -1) continue; //uninitialized frames
            serializer.startTag("", "frame");
            serializer.attribute("", "id", "" + f.getId());
            serializer.attribute("", "bg", f.mBgMove.serialize());

            for (Unit u : f.getUnits()) {
                serializer.startTag("", "unit");
                serializer.attribute("", "name", u.getName());
                // Metadata is URL-encoded so that any text fits in an attribute value. The parsers
                // decode it with URLDecoder.
                String metaString = u.mMeta == null ? null : u.mMeta.toString();
                if (!TextUtils.isEmpty(metaString)) {
                    serializer.attribute("", "meta", URLEncoder.encode(metaString, "UTF-8"));
                }
                String stype = u.getType();
                if (!TextUtils.isEmpty(stype))
                    serializer.attribute("", "type", stype );

                serializer.attribute("", "flipped", "" + u.mFlipped);
                serializer.attribute("", "arrange", "" + u.mArrange);
                serializer.attribute("", "scale", "" + u.mScale);
                serializer.attribute("", "alpha", "" + u.mAlpha);
                // faceId is written only for units that have a face. On read, a missing faceId
                // leaves mFaceId as the unit was created.
                if (u.mFaceId != -1) {
                    serializer.attribute("", "faceId", "" + u.mFaceId);
                }

                for (UPoint p : u.getPoints()) {
                    serialize(serializer, p);
                }

                serializer.endTag("", "unit");

            }
            serializer.endTag("", "frame");
        }
        serializer.endTag("", "scene");
        serializer.endDocument();
        return writer;
    }

    /**
     * Writes a point in the form parsePointData reads: either base or par, plus optional fixed,
     * attachable, attached and name. Coordinates are cast to int, so 12.9 is stored as 12.
     */
    private static void serialize(XmlSerializer serializer, UPoint p) throws IllegalArgumentException, IllegalStateException, IOException{
        serializer.startTag("", "point");
        serializer.attribute("", "id", "" + p.getId());
        serializer.attribute("", "x", "" + (int)p.x);
        serializer.attribute("", "y", "" + (int)p.y);
        // if have parent, create a link
        if (p.isBase()) {
            serializer.attribute("", "base", "true");
        } else {
            serializer.attribute("", "par", "" + p.mParentId);
        }
        if (p.mFixed) {
            serializer.attribute("", "fixed", "true");
        }
        if (p.mAttachable != 0) {
            if (p.mAttachable == 2) {
                serializer.attribute("", "attachable", "slave");
                UPoint attached = p.getAttached();
                if (attached != null) {
                    // checkState requires the attached point's id to equal mAttachedId. The link
                    // is written as hostUnitName&id, the form parsePointData splits. A slave with
                    // no attached point gets no attached attribute.
                    Preconditions.checkState(attached.getId() == p.mAttachedId);
                    serializer.attribute("", "attached", attached.getHostUnit().getName() + "&" + p.mAttachedId);
                }
            } else {
                serializer.attribute("", "attachable", "master");
            }
        }
        if (!TextUtils.isEmpty(p.mSemanticName))
            serializer.attribute("", "name", p.mSemanticName);
        serializer.endTag("", "point");
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks. The added separator stops a
     * sibling such as "/d/items2/x.ati" from matching base "/d/items". For example,
     * "/d/items/../a.ati" becomes "/d/a.ati" and fails the prefix test.
     */
    private static boolean isInsideDir(String dir, File file) throws IOException {
        String base = new File(dir, "").getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public static Bitmap makeDefaultThumb() {
        // A blank 70x70 RGB_565 bitmap.
        return Bitmap.createBitmap(70, 70, Bitmap.Config.RGB_565);
    }

    /**
     * Writes a zip at path containing model.xml, thumb.png, an optional thumb_big.png, at most one
     * audio entry, an optional bg.png, one PNG per face, the .ati files of used custom and
     * external-pack items, and metadata.txt. Any existing file at path is deleted first, and the
     * finished archive is made read-only. Returns its absolute path.
     */
    public static String performSaveToPath(String path, Bitmap thumb, Bitmap big, Scene scene) throws Exception {
        File saveArch = new File(path);
        if (saveArch.exists()) {
            Ln.d("Warning: overriding");
            saveArch.delete();
        }
        // Each entry is opened, filled and closed in turn. The finally block closes the stream
        // even if a step throws.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(saveArch));
        try {
            ZipEntry entry = new ZipEntry("model.xml");
            zos.putNextEntry(entry);
            scene.writeSceneToXml(zos);
            zos.closeEntry();

            ZipEntry thumbEntry = new ZipEntry("thumb.png");
            zos.putNextEntry(thumbEntry);
            thumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            if (big != null) {
                ZipEntry bigThumbEntry = new ZipEntry("thumb_big.png");
                zos.putNextEntry(bigThumbEntry);
                big.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }

            AudioManager am = AudioManager.getInstance();
            // Voice is checked first, so a scene with both a recorded voice and music saves only
            // the voice.
            if (am.hasVoiceRecorded()) {
                ZipEntry ventry = new ZipEntry("voice.wav");
                zos.putNextEntry(ventry);
                am.writeAudioBuffer(zos);
                zos.closeEntry();
            } else if (am.hasMusicSelected()) {
                String format = AudioManager.getMusicFormat(scene.mAudioData);
                // The entry name is "music" followed by the string from getMusicFormat. Loading
                // finds audio entries by extension through AudioUtils.SUPPORTED_FORMATS.
                ZipEntry mentry = new ZipEntry("music"+format);
                zos.putNextEntry(mentry);
                am.writeMusic(zos, scene.mAudioData);
                zos.closeEntry();
            }

            BackgroundData bg = scene.getBg();
            // Only a bitmap background is stored, and only when getBm returns one.
            if (bg.isBm() && bg.getBm(scene) != null) {
                ZipEntry entry_bg = new ZipEntry("bg.png");
                zos.putNextEntry(entry_bg);
                bg.getBm(scene).compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }

            if (scene.mFaces != null) {
                for (Face f: scene.mFaces) {
                    // Each face image is named after its id, for example "7.png". Loading fetches
                    // it by the same name.
                    ZipEntry fentry = new ZipEntry(f.mId+".png");
                    zos.putNextEntry(fentry);
                    f.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                    zos.closeEntry();
                }
            }

            //custom items
            Set<String> usedCustoms = new HashSet<String>();
            Set<String> usedExternals = new HashSet<String>();
            for (Frame f: scene.mFrames) {
                for (Unit u: f.getUnits()) {
                    String name = u.getName();
                    // A scene part of "@" marks a custom item, keyed by its own name without the
                    // #-suffix. A scene part containing a dot marks an external-pack item, kept as
                    // a full name without the suffix. The sets copy each item file once, however
                    // many units use it.
                    if (Scene.extractSceneName(name).equals("@")) {
                        usedCustoms.add(Scene.extractOwnName(SceneHelper.removeNumber(name)));
                    } else if (Scene.extractSceneName(name).contains(".")) {
                        name = SceneHelper.removeNumber(name);
                        usedExternals.add(name);
                    }
                }
            }

            // The writable custom items directory is tried first, then the read-only one when the
            // file is not there.
            for (String custom: usedCustoms) {
                String itemsDir = StickmanApp.getCustomItemsDir().getAbsolutePath();
                String filename = itemsDir+"/"+ custom + ".ati";
                if (!new File(filename).exists()) {
                    itemsDir = StickmanApp.getCustomROItemsDir().getAbsolutePath();
                    filename = itemsDir+"/"+ custom + ".ati";
                }
                // A name that resolves outside the chosen items directory is skipped and not
                // copied.
                if (!isInsideDir(itemsDir, new File(filename))) {
                    continue;
                }
                ZipEntry itemEntry = new ZipEntry(custom+".ati");
                zos.putNextEntry(itemEntry);
                try (FileInputStream in = new FileInputStream(filename)) {
                    IOUtils.copy(in, zos);
                }
                zos.closeEntry();
            }
            for (String ext: usedExternals) {
                String pack = Scene.extractSceneName(ext);
                String own = Scene.extractOwnName(ext);
                String packItemsDir = ExternalPack.getPath(pack, ExternalPack.ASSET.ITEMS);
                String filename = packItemsDir +"/"+ own + ".ati";
                if (!isInsideDir(packItemsDir, new File(filename))) {
                    continue;
                }
                // External items are stored under "<pack>/items/<own>.ati", so extraction on load
                // recreates that subdirectory.
                ZipEntry itemEntry = new ZipEntry(pack+"/items/" + own + ".ati");
                zos.putNextEntry(itemEntry);
                try (FileInputStream in = new FileInputStream(filename)) {
                    IOUtils.copy(in, zos);
                }
                zos.closeEntry();
            }

            // Metadata is filled in only on the first save. Later saves keep the original creation
            // time and app version. Every Scene carries a SceneMetadata, so a first save is one
            // that finds no creation time yet.
            if (scene.mMetadata.mCreatedAt == 0) {
                scene.mMetadata.update(scene);
            }
            // The JSON is encoded with the platform default charset through getBytes(). Loading
            // decodes it the same way with new String.
            String mjson = scene.mMetadata.toString();
            ZipEntry metadataEntry = new ZipEntry("metadata.txt");
            zos.putNextEntry(metadataEntry);
            ByteArrayInputStream bis = new ByteArrayInputStream(mjson.getBytes());
            IOUtils.copy(bis, zos);
            zos.closeEntry();

        } finally {
            zos.close();
        }
        // Reached only after the stream has closed without an exception.
        saveArch.setReadOnly();

        return saveArch.getAbsolutePath();

    }


    /**
     * Loads a saved archive into the scene. Item files are first extracted into the read-only
     * custom items directory, then model.xml goes to scene.load, and audio, background, faces and
     * metadata follow. Face bitmaps are attached after load to the Face objects then in
     * scene.mFaces. A ZipException is only printed, and any other exception is rethrown as a
     * RuntimeException.
     */
    public static void performLoadingFromPath(Scene scene, String path) {
        try {

            if (! FileUtils.exists(path)) {
                throw new FileNotFoundException("There is no "+path);
            }
            // extract custom items first
            String itemsDirPath = new File(StickmanApp.getCustomROItemsDir(), "").getCanonicalPath() + File.separator;
            ZipFile zip = new ZipFile(path);
            Enumeration<? extends ZipEntry> z = zip.entries();
            while(z.hasMoreElements()) {
                ZipEntry e = z.nextElement();
                File file = new File(StickmanApp.getCustomROItemsDir(), e.getName());
                // skip entries that would be written outside the items directory
                if (!file.getCanonicalPath().startsWith(itemsDirPath)) {
                    continue;
                }
                // Each entry's bytes are fetched by name through ZipUtils and written to the
                // matching path under the items directory. An entry named "pack/items/x.ati"
                // therefore lands in a pack subdirectory that mkdirs creates.
                if (e.getName().endsWith(".ati")) {
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, e.getName());
                    IOUtils.copy(new ByteArrayInputStream(bos.toByteArray()), fos);
                    IOUtils.closeQuietly(fos);
                } else if (e.getName().endsWith(".zip")) {
                    // A .zip entry is stored under an .ati file name instead.
                    File newF = new File(file.getAbsolutePath().replaceAll(".zip", ".ati"));
                    newF.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(newF);
                    ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, e.getName());
                    IOUtils.copy(new ByteArrayInputStream(bos.toByteArray()), fos);
                    IOUtils.closeQuietly(fos);
                }
            }
            zip.close();

            ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, "model.xml");
            scene.load(new ByteArrayInputStream(bos.toByteArray()));

            AudioManager am = AudioManager.getInstance();
            // Voice takes priority, as on save. Otherwise the first entry found with a supported
            // audio extension is used, and with none the audio data is set to no-audio mode. When
            // there are several matches, which one comes first depends on HashSet iteration order.
            if (ZipUtils.hasFile(path, "voice.wav")) {
                Log.i(TAG, "loading voice");
                am.loadRecordedVoice(path, "voice.wav", scene.mAudioData);
            } else {
                Set<String> audio = new HashSet<String>();
                for (String ext : AudioUtils.SUPPORTED_FORMATS) {
                    audio.addAll(ZipUtils.findWithExtension(path, ext));
                }
                if (audio.size() == 0) {
                    am.setModeNoAudio(scene.mAudioData);
                } else {
                    Log.i(TAG, "loading music "+audio.iterator().next());
                    am.loadMusicFromArchive(path, audio.iterator().next(), scene.mAudioData);
                }
            }
            am.setData(scene.mAudioData);

            Bitmap bg = ZipUtils.getBitmap(path, "bg.png");
            if (bg != null) {
                // The background is re-wrapped under a name taken from the current time in
                // milliseconds, cached in BackgroundBitmapsHeap and referenced as
                // "usermade:<name>". For example, a time of 12345 ms gives "usermade:12345".
                String name = ""+System.currentTimeMillis();
                BackgroundUtils.wrapBitmapIntoArchive(bg, name, true, Bitmap.CompressFormat.PNG);
                BackgroundBitmapsHeap.getInstance().put("usermade:"+name, bg);

                String bgString = "usermade:"+name;
                scene.mBackground = new BackgroundData(scene, bgString);
            }

            if (scene.mFaces != null) {
                for (Face f: scene.mFaces) {
                    f.mBitmap = ZipUtils.getBitmap(path, f.mId+".png");
                    scene.mUnitsAssets.addAssetWithFace(f);
                }
                // Units that have a face recompute their bounding box once the face bitmaps are
                // attached.
                for (Frame f: scene.getFrames()) {
                    for (Unit u: f.getUnits()) {
                        if (u.mFaceId != -1) {
                            u.calculateBoundingBox();
                        }
                    }
                }
            }

            // Without metadata.txt, scene.mMetadata is not replaced.
            if (ZipUtils.hasFile(path, "metadata.txt")) {
                bos = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
                scene.mMetadata = SceneMetadata.create(new String(bos.toByteArray()));
            }

        } catch (ZipException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Creates a unit for the frame from the item archive's model.xml, then loads the item's assets
     * according to its type, either custom or external pack. Any failure is printed and null is
     * returned, so callers must handle a null unit.
     */
    public static Unit instantiateCustomItem(Frame frame, Manifest.Item item) {
        Unit u = null;
        try {
            Scene scene = frame.getScene();
            ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(item.getFullPath(), "model.xml");
            InputStream is = new ByteArrayInputStream(bos.toByteArray());
            u = SceneHelper.parseItemModel(is, frame);

            if (item.mType == Manifest.Item.TYPE.CUSTOM) {
                scene.mUnitsAssets.loadCustomItemAssets(item.getFullName());
            } else if (item.mType == Manifest.Item.TYPE.EXTERNAL) {
                scene.mUnitsAssets.loadExternalPackAssets(item.getFullName());
            }


        } catch (Exception e) {
            e.printStackTrace();
            u = null;
        }
        return u;
    }

    /**
     * Turns fname into the save archive path through StickmanApp and saves there.
     */
    public static String performSave(String fname, Bitmap thumb, Bitmap big, Scene scene) throws Exception {
        return SceneHelper.performSaveToPath(StickmanApp.getSaveArchiveName(fname), thumb, big, scene);
    }

    public static void performLoadingFromSaved(Scene scene, String savedName) {
        String path = StickmanApp.getSaveArchiveName(savedName);
        performLoadingFromPath(scene, path);
    }



    /**
     * Loads a bundled scene from assets/scenes/<name>/model.xml after emptying the internal audio
     * directory. Only the model is read. Any failure becomes a RuntimeException with a fixed
     * message.
     */
    public static void performLoadingFromAssets(AssetManager assets, Scene scene, String name) {
        try {
            FileUtils.cleanDirectory(StickmanApp.INTERNAL_AUDIO_DIR);
            InputStream is = assets.open("scenes/"+name+"/model.xml");
            scene.load(is);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot load a model");
        }
    }

}
