/*
 * Saves an edited unit to a zip archive and loads it back into the scene. Writing stores model.xml
 * with point coordinates relative to the base point, one PNG per used picture, assets.xml tying
 * edges to picture files with offsets and weights, thumb.png, an empty entry named after the unit,
 * and meta.txt. Loading resets the scene, rebuilds the points from model.xml, then reads
 * assets.xml, which looks up edges by the ids of their points. getName recovers the unit name from
 * the empty entry.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CustomUnitIO {

	public final static String NAME_PREVIEW = "~preview";

	public final static String NAME_UNDO = "~undo";

	public static final int THUMB_SIZE = 90;
	private static final float DEFAULT_SCALE = 0.5f;

	/**
	 * Returns the absolute path of the written archive.
	 */
	public static String save(UnitDrawingScene scene, String dstPath, String unitName, Bitmap thumb) throws Exception {
		if (thumb == null) {
			// A blank thumbnail when the caller gives none.
			thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565);
		}

		return CustomUnitIO.write(scene, dstPath, unitName, thumb);
	}

	public static EditUnit loadItemFromPath(String fname, UnitDrawingScene scene) throws Exception {

		if (!FileUtils.exists(fname)) {
			throw new FileNotFoundException("There is no " + fname);
		}

		// The scene is reset before reading, so a load that fails part way leaves it empty or
		// partly filled rather than unchanged.
		scene.reset();

		ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(fname, "model.xml");

		CustomUnitIO.loadModel(new ByteArrayInputStream(bos.toByteArray()), scene.unit());

		// Assets come second because they attach pictures to edges found through the points the
		// model has just loaded.
		CustomUnitIO.loadAssets(fname, scene);

		return scene.unit();

	}

	private static void loadModel(InputStream is, EditUnit unit) throws Exception {

		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(is, null);

		unit.reset();
		unit.clear();

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				// Tag names match regardless of case, and tags other than unit and point are
				// passed over.
				if (name.equalsIgnoreCase("unit")) {
					String uname = parser.getAttributeValue("", "name");
					unit.mName = uname;
				} else if (name.equalsIgnoreCase("point")) {
					EditPoint point = parsePointData(parser, unit);
					unit.mPoints.add(point);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = parser.next();
		}

		// Runs once, after all points and their parent ids have been read.
		unit.updateInternalState();
	}

	private static EditPoint parsePointData(XmlPullParser parser, EditUnit ownUnit) {
		// If x, y or id is missing, getAttributeValue returns null and parseInt throws
		// NumberFormatException, which aborts the load.
		int x = Integer.parseInt(parser.getAttributeValue("", "x"));
		int y = Integer.parseInt(parser.getAttributeValue("", "y"));
		int id = Integer.parseInt(parser.getAttributeValue("", "id"));

		EditPoint point = new EditPoint(x, y);
		point.setId(id);
		point.setOwnUnit(ownUnit);

		// An absent fixed attribute parses as false, matching the writer, which writes it only
		// when true.
		point.mFixed = Boolean.parseBoolean(parser.getAttributeValue("", "fixed"));
		String attachable = parser.getAttributeValue("", "attachable");

		// An absent value leaves mAttachable untouched, and any nonempty value other than master
		// counts as slave.
		if (!TextUtils.isEmpty(attachable)) {
			// 1 - master, 2 - slave
			if (attachable.equals("master")) {
				point.mAttachable = 1;
			} else {
				point.mAttachable = 2;
			}
		}

		boolean isBase = Boolean.parseBoolean(parser.getAttributeValue("", "base"));
		if (isBase) {
			point.setBase(isBase);
		} else {
			// Every non-base point must carry par, or parseInt throws as above.
			point.mParentId = Integer.parseInt(parser.getAttributeValue("", "par"));
		}
		return point;
	}

	private static void loadAssets(String filename, UnitDrawingScene dst) throws Exception {
		EditUnit unit = dst.unit();

		Map<String, BonePicture> bmNamesToPics = new HashMap<String, BonePicture>();

		ByteArrayOutputStream out = ZipUtils.fetchFileAsByteArray(filename, "assets.xml");

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(out.toByteArray()), null);

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name = parser.getName();

				if (TextUtils.isEmpty(name)) {
					continue;
				} else if (name.equalsIgnoreCase("edgeAsset")) {
					int start = Integer.parseInt(parser.getAttributeValue("", "start"));
					int end = Integer.parseInt(parser.getAttributeValue("", "end"));

					EditEdge edge = unit.findEdgeByPointsId(start, end);

					int x_offset = Integer.parseInt(parser.getAttributeValue("", "x_offset"));
					int y_offset = Integer.parseInt(parser.getAttributeValue("", "y_offset"));

					// Weight is optional; an edge without it keeps its current weight.
					String sweight = parser.getAttributeValue("", "weight");

					if (!TextUtils.isEmpty(sweight)) {
						edge.mWeight = Integer.parseInt(parser.getAttributeValue("", "weight"));
					}

					// pictures shared by several edges are loaded once
					String bmName = parser.getAttributeValue("", "bm");
					Bitmap bm = ZipUtils.getBitmap(filename, bmName);
					BonePicture pic;
					if (!bmNamesToPics.containsKey(bmName)) {
						// Offsets are negated back into pads: the writer stores a pad of 12 as
						// -12, which reads back as 12.
						pic = dst.createPicture(bm, -x_offset, -y_offset);
						bmNamesToPics.put(bmName, pic);
					} else {
						pic = bmNamesToPics.get(bmName);
					}

					edge.setPictureId(pic.mId);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = parser.next();
		}

		// Edges are ordered by the weights read above before autoAssignWeights runs.
		unit.sortEdgesByWeights();
		unit.autoAssignWeights();
	}

	private static String write(UnitDrawingScene scene, String dstPath, String unitName, Bitmap thumb) throws Exception {

		EditUnit unit = scene.unit();

		File archive = new File(dstPath);
		// An existing archive at the path is deleted and replaced.
		if (archive.exists()) {
			Log.i("Items editor", "Warning: overriding");
			archive.delete();
		}
		archive.createNewFile();

		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));

		try {
			/* MODEL */
			ZipEntry entry = new ZipEntry("model.xml");
			zos.putNextEntry(entry);
			// The writer is flushed but not closed, because closing it would close the zip stream
			// before the remaining entries are written.
			OutputStreamWriter out = new OutputStreamWriter(zos);
			out.write(CustomUnitIO.makeModel(unitName, unit));
			out.flush();
			zos.closeEntry();

			/* BITMAPS */
			for (BonePicture pic : scene.getUsedPictures()) {
				ZipEntry e = new ZipEntry(pic.makeFilename());
				zos.putNextEntry(e);
				// PNG is lossless, so the quality value 100 has no effect.
				pic.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
				zos.closeEntry();
			}

			/* EDGE ASSETS */
			ZipEntry animEntry = new ZipEntry("assets.xml");
			zos.putNextEntry(animEntry);
			OutputStreamWriter out2 = new OutputStreamWriter(zos);
			out2.write(CustomUnitIO.makeAssets(scene, unitName));
			out2.flush();
			zos.closeEntry();

			/* THUMBNAIL */
			ZipEntry thumbEntry = new ZipEntry("thumb.png");
			zos.putNextEntry(thumbEntry);
			thumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
			zos.closeEntry();

			// empty entry whose name carries the unit name
			ZipEntry nameEntry = new ZipEntry(unitName + ".name");
			zos.putNextEntry(nameEntry);
			zos.closeEntry();

			/* META */
			ZipEntry metaEntry = new ZipEntry("meta.txt");
			zos.putNextEntry(metaEntry);
			PrintStream pout = new PrintStream(zos);
			// Sets scale on the unit's own meta object before writing it, so the value stays on
			// the unit after the save.
			unit.mMeta.scale = DEFAULT_SCALE;
			pout.print(unit.mMeta.toJson());
			zos.closeEntry();

		} finally {
			// Closing the zip stream writes its central directory and also closes the file stream.
			zos.close();
		}

		return archive.getAbsolutePath();
	}

	private static String makeAssets(UnitDrawingScene scene, String name) throws Exception {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);

		serializer.startDocument("UTF-8", true);

		serializer.startTag("", "unit");
		// The unit name is written with the @: prefix; loadAssets does not read this attribute.
		serializer.attribute("", "name", "@:" + name);

		for (EditEdge edge : scene.unit().mEdges) {
			BonePicture pic = scene.getPictureById(edge.getPictureId(), false);

			// Edges without a picture are left out, so on load they get no setPictureId call.
			if (pic == null)
				continue;

			serializer.startTag("", "edgeAsset");
			serializer.attribute("", "start", "" + edge.mStart.mId);
			serializer.attribute("", "end", "" + edge.mEnd.mId);

			serializer.attribute("", "bm", pic.makeFilename());
			serializer.attribute("", "x_offset", "" + (-pic.mXPad));
			serializer.attribute("", "y_offset", "" + (-pic.mYPad));
			serializer.attribute("", "weight", "" + edge.mWeight);
			serializer.endTag("", "edgeAsset");
		}

		serializer.endTag("", "unit");
		serializer.endDocument();

		return writer.toString();
	}

	private static String makeModel(String name, EditUnit unit) throws Exception {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);

		serializer.startDocument("UTF-8", true);

		serializer.startTag("", "unit");
		serializer.attribute("", "name", name);

		EditPoint base = unit.getBasePoint();

		// Coordinates are written relative to the base point, so with the base at (200, 300) a
		// point at (250, 280) is written as x=50, y=-20.
		for (EditPoint point : unit.mPoints) {
			serializePoint(serializer, point, base.x, base.y);
		}

		serializer.endTag("", "unit");
		serializer.endDocument();

		return writer.toString();
	}

	private static void serializePoint(XmlSerializer serializer, EditPoint point, float relX, float relY) throws Exception {
		serializer.startTag("", "point");

		serializer.attribute("", "id", "" + point.getId());
		// The int cast truncates toward zero, so 50.7 becomes 50 and -20.7 becomes -20.
		serializer.attribute("", "x", "" + ((int) (point.x - relX)));
		serializer.attribute("", "y", "" + ((int) (point.y - relY)));

		if (point.isBase()) {
			serializer.attribute("", "base", "true");
		} else {
			serializer.attribute("", "par", "" + point.mParentId);
		}

		if (point.mFixed) {
			serializer.attribute("", "fixed", "true");
		}

		// Values other than 1 and 2 write no attachable attribute.
		if (point.mAttachable == 2) {
			serializer.attribute("", "attachable", "slave");
		} else if (point.mAttachable == 1) {
			serializer.attribute("", "attachable", "master");
		}
		serializer.endTag("", "point");
	}

	/**
	 * Reads the unit name from the empty .name entry that write adds. An archive without one falls
	 * back to the file name before its first dot, so hero.v2.zip gives hero, and a read error
	 * gives <error>.
	 */
	public static String getName(String path) {
		Set<String> names;
		try {
			names = ZipUtils.findWithExtension(path, ".name");
		} catch (IOException e) {
			e.printStackTrace();

			return "<error>";
		}

		if (names.size() == 0) {
			return new File(path).getName().split("\\.")[0];
		} else {
			// With several .name entries, whichever the set yields first wins; write adds exactly
			// one.
			return names.iterator().next().replace(".name", "");
		}
	}

}
