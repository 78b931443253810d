/*
 * Stores user backgrounds as zip archives named name + ".zip" in one of two directories, picked by
 * the inRo flag. wrapBitmapIntoArchive writes a full image plus a thumbnail into a new archive.
 * copyArchiveToCustomsDir places an existing archive under the same naming. customBgArchivePresent
 * looks in both directories, so it finds archives made by either method whatever flag was used.
 */
package ru.prinoto.stickman.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;

public class BackgroundUtils {
	
	/**
	 * Side length in pixels of the square thumbnail stored as thumb.png in each archive.
	 */
	public static final int THUMB_SIZE = 90;
	
	/**
	 * Builds a zip holding the full bitmap and a THUMB_SIZE square thumbnail. Returns "usermade:"
	 * plus archName on success, or null if writing fails.
	 */
	public static String wrapBitmapIntoArchive(Bitmap source, String archName, boolean inRo, Bitmap.CompressFormat srcBitmapFormat) {
		Bitmap resized = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
		resized.eraseColor(Color.WHITE);
		// The scale comes from the height alone, so the thumbnail is always 90 px tall and the
		// width is either cropped or padded. For a 360x180 source, scale = 0.5 and the drawn image
		// is 180 wide, so only its left 90 px land in the thumbnail. A narrower source leaves
		// white on the right from eraseColor.
		float scale = (float)THUMB_SIZE / source.getHeight();
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		Canvas c = new Canvas(resized);
		c.drawBitmap(source, m, null);
		
		// The target is overwritten if an archive with this name already exists in the chosen
		// directory.
		File archFile = new File(inRo ? StickmanApp.CUSTOM_BG_DIR_RO : StickmanApp.CUSTOM_BG_DIR,  archName+".zip");
    	ZipOutputStream zos = null; 
		try {
	    	FileOutputStream fos = new FileOutputStream(archFile);
	        zos = new ZipOutputStream( new BufferedOutputStream(fos));
	        
	        // Any format other than PNG gets quality 80 and the entry name bg.jpg, whatever the
	        // actual format is.
	        int quality = srcBitmapFormat == Bitmap.CompressFormat.PNG ? 100 : 80;
	        String bmName = srcBitmapFormat == Bitmap.CompressFormat.PNG ? "bg.png" : "bg.jpg";
	        
	        ZipEntry entry = new ZipEntry(bmName);
	        zos.putNextEntry(entry);
	        source.compress(srcBitmapFormat, quality, zos);
	        zos.closeEntry();
	        
	        // The thumbnail is always PNG, independent of srcBitmapFormat.
	        ZipEntry thumbEntry = new ZipEntry("thumb.png");
	        zos.putNextEntry(thumbEntry);
	        resized.compress(Bitmap.CompressFormat.PNG, 100, zos);
	        zos.closeEntry();
	        
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return null;
    	} finally {
    		// Runs on both the success and the failure path, so the zip stream is always released.
    		IOUtils.closeQuietly(zos);
    	}
		
		Log.e("!!!!!!1", "wrapBitmapIntoArchive " + archName);
		
		// The prefixed identifier is returned only after both entries were written without an
		// exception.
		return "usermade:"+archName;
	}
	
	/**
	 * Unlike wrapBitmapIntoArchive, this returns the absolute destination path rather than a
	 * "usermade:" identifier, and returns null when the copy throws an IOException.
	 */
	public static String copyArchiveToCustomsDir(String absPathToArchive, String archName, boolean inRo) {
		
		String path = new File(inRo ? StickmanApp.CUSTOM_BG_DIR_RO : StickmanApp.CUSTOM_BG_DIR,  archName+".zip").getAbsolutePath();
		try {
			FileUtils.copyFile(absPathToArchive, path, true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		Log.e("!!!!!!1", "copied into " + path);
		return path;
	}
	
	/**
	 * Checks the writable directory first, then the read-only one; it returns true if either holds
	 * the archive.
	 */
	public static boolean customBgArchivePresent(String name) {
		return (new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip").exists()) 
				|| (new File(StickmanApp.CUSTOM_BG_DIR_RO, name + ".zip").exists());
	}	
}
