/*
 * Receives a shared file through the intent's data URI, copies it to a temporary file in UTIL_DIR,
 * and classifies that archive by its entries. Items go to the custom items folder and open in
 * ItemPreview. Saved scenes go to SAVED_DIR and open in FullPreview. Packs are unpacked by
 * processPack. Each destination is checked with checkInside, and any exception, like an unknown
 * type, just finishes the activity.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.SceneMetadata;

public class EntryActivity extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getIntent().getExtras();
		
		Uri uri = getIntent().getData();
		
		if (uri == null) {
			finish();
			return;
		}
		
		try {
			
			InputStream is = getContentResolver().openInputStream(uri);
	
			// plain copy
			File tempFile = new File(StickmanApp.UTIL_DIR, "~temp");
			// Deleting first guarantees a fresh, empty file even if an earlier import left one
			// behind.
			tempFile.delete();
			tempFile.createNewFile();
			IOUtils.copyLarge(is, new FileOutputStream(tempFile));
			
			// Classification reads the archive, so it runs only after the copy has completed.
			switch (getType(tempFile)) {
			case SAVED: 
				processSaved(tempFile);
				break;
			case PACK:
				processPack(tempFile);
				break;
			case ITEM:
				processItem(tempFile);
				break;
			default: 
				finish();
			}		
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
	}
	
	private void processPack(File tempFile) throws IOException {
		// Joins the packs as ExternalPack installs the bundled ones: unpacked into
		// PACKS_DIR/<meta sysName>, then the manifest is reloaded as on start. Names that resolve
		// outside the pack folder are refused, as for items and scenes.
		String sysName = ExternalPack.PackMeta.extractFromPack(tempFile.getAbsolutePath()).mSysName;
		File packDir = new File(ExternalPack.getPath(sysName, null));
		checkInside(new File(StickmanApp.PACKS_DIR, "."), packDir);
		ExternalPack.unpackExternal(tempFile, sysName);
		tempFile.delete();
		Manifest.getInstance().load();
		finish();
	}

	private void processItem(File tempFile) throws IOException {
		String realname = CustomUnitIO.getName(tempFile.getAbsolutePath());
		
		File dest = new File(StickmanApp.getCustomItemsDir(), realname+".ati");
		// Comparing against the canonical directory refuses item names that climb out of it, such
		// as names with ../ segments.
		checkInside(new File(StickmanApp.getCustomItemsDir(), "."), dest);
		FileUtils.copyFile(tempFile, dest, true);
		tempFile.delete();
		
		Intent i = new Intent(this, ItemPreview.class);
		i.putExtra(ItemPreview.ITEM_EXTRA, realname);
		startActivity(i);
		finish();
	}

	private void processSaved(File tempFile) throws IOException {
		String path = tempFile.getAbsolutePath();
		// Fallback name for when the archive lacks metadata.txt or its metadata has no name: for
		// example -1523 gives -1523.ats.
		String sceneName = "" + new Random().nextInt();
		
		if (ZipUtils.hasFile(path, "metadata.txt")) {
			// getting the right filename
			ByteArrayOutputStream mbos = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
			SceneMetadata metadata = SceneMetadata.create(new String(mbos.toByteArray()));
			if (metadata.mName != null) {
				sceneName = metadata.mName;
			}
		}
		
		File dest = new File(StickmanApp.SAVED_DIR, sceneName+".ats");
		checkInside(new File(StickmanApp.SAVED_DIR, "."), dest);
		FileUtils.copyFile(tempFile, dest, true);
		tempFile.delete();
		
		Intent i = new Intent(this, FullPreview.class);
		i.putExtra(FullPreview.EXTRA_FULL_PATH, dest.getAbsolutePath());
		startActivity(i);
		finish();
	}
	
	public enum TYPE {
		ERROR, ITEM, SAVED, PACK
	}

	private static void checkInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// Appending the separator stops a sibling folder that shares the prefix from passing. With
		// base /data/saved, a target /data/saved2/x.ats does not start with /data/saved/ and is
		// rejected. The new File(dir, ".") passed in canonicalizes to dir itself.
		if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
			throw new IOException("Invalid name: " + file.getName());
		}
	}

	private TYPE getType(File file) throws IOException {
		
		// The checks run in this order, so an archive holding a .name entry counts as an item even
		// if it also has items or model.xml.
		if (ZipUtils.findWithExtension(file.getAbsolutePath(), ".name").size() != 0) {
			return TYPE.ITEM;
		}
		
		if (ZipUtils.hasFile(file.getAbsolutePath(), "items")) {
			return TYPE.PACK;
		}
		
		if (ZipUtils.hasFile(file.getAbsolutePath(), "model.xml")) {
			return TYPE.SAVED;
		}
		
		return TYPE.ERROR;
	}
	
	
}
