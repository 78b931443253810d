package ru.prinoto.stickman.utils;

import android.content.Context;

import com.lansatro.commons.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

/**
 * One-off migrations of custom item files.
 */
public class Legacy {
	
	public static void copyCustomsFromSD(Context ctx) {
		File sdDir = new File(StickmanApp.APP_DIR + "/customs");
		// The directory is created if absent and kept private to the app.
		File internalDir = ctx.getDir("customs", Context.MODE_PRIVATE);
		if (sdDir.exists()) {
			File[] old = sdDir.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(StickmanApp.EXT_ITEM);
				}
			});
			if (old == null) {
				return;
			}
			// A failed copy does not stop the loop.
			boolean allCopied = true;
			for (File item : old) {
				try {
					FileUtils.copyFile(item, new File(internalDir, item.getName()), false);
					// copied once: a later retry does not copy it over newer edits
					item.delete();
				} catch (IOException e) {
					allCopied = false;
				}
			}
			// The SD directory is kept when some copies failed, so the next start tries
			// those again.
			if (allCopied) {
				try {
					FileUtils.deleteDirectory(sdDir);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Renames .zip custom items to .ati in both item directories. An existing .ati of the same
	 * name is replaced.
	 */
	public static void renameZipToAti() {
		
		File[] zips = StickmanApp.getCustomItemsDir().listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File file, String s) {
				return s.endsWith(".zip");
			}
		});
		if (zips != null) {
			for (File item : zips) {
				// The anchored regex changes only the final suffix: "a.zip.zip" becomes
				// "a.zip.ati".
				File renamed = new File(item.getAbsolutePath().replaceAll("\\.zip$", StickmanApp.EXT_ITEM));
				if (renamed.exists()) {
					renamed.delete();
				}
				item.renameTo(renamed);
			}
			
			// The read-only directory is handled only when the writable one could be listed.
			File[] roZips = StickmanApp.getCustomROItemsDir().listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File file, String s) {
					return s.endsWith(".zip");
				}
			});
			if (roZips != null) {
				for (File item : roZips) {
					File renamed = new File(item.getAbsolutePath().replaceAll("\\.zip$", StickmanApp.EXT_ITEM));
					if (renamed.exists()) {
						renamed.delete();
					}
					item.renameTo(renamed);
				}
			}
			
		}
	}

}
