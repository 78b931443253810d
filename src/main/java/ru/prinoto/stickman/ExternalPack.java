/*
 * Manages content packs kept as folders under StickmanApp.PACKS_DIR. It builds paths to each
 * pack's files, lists the visible packs with their backgrounds and items, and installs packs from
 * zip archives. Packs bundled in the app's "packs" assets go through unpackEmbedded, which
 * compares the version in the installed meta.txt with the one inside the bundled .atp archive and
 * reinstalls only when the bundled one is newer. Hidden pack names live in the static sHiddenPacks
 * set, which is filled at class load and shrunk by unhide; unhide also records the name in the
 * "unhidden" preferences so the pack stays visible later.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ExternalPack {

	/* Should we check versions when adding embedded packs? (helpful when testing) */
	public static final boolean CHECK_VERSIONS = true;
	
	public static final Set<String> sHiddenPacks = new HashSet<String>();
	
	/**
	 * Preferences file whose keys are the names of unhidden packs; the code here only checks
	 * whether a key is present and never reads its value.
	 */
	private static final String PREF_UNHIDDEN = "unhidden";
		
	static {
		String hiddenPacks[] = new String[]{};			
		// Runs on first use of the class, so StickmanApp.sInstance must be set by then; a listed
		// name is hidden only when the preferences lack it.
		SharedPreferences sp = StickmanApp.sInstance.getSharedPreferences(PREF_UNHIDDEN, Context.MODE_PRIVATE);
		for (String s : hiddenPacks) {
			if (!sp.contains(s)) {
				sHiddenPacks.add(s);
			}		
		}
	}
	
	private final static String TAG = "stickman.ExternalPack";
	
	/**
	 * Parsed by Gson from the JSON in meta.txt; any field the JSON leaves out keeps its default,
	 * so a missing version reads as -1.
	 */
	public static class PackMeta {
		String mSysName = "<error>";
		String mHumanName = "<error>";
		int version = -1;
		String mAuthor = "<error>";
		
		static PackMeta extractFromPack(String packPath) throws IOException {
			ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(packPath, "meta.txt");
			// The bytes are decoded with the platform default charset, and empty text gives null
			// instead of a parse.
			String smeta = new String(bos.toByteArray());
			return TextUtils.isEmpty(smeta) ? null : StickmanApp.sGson.fromJson(smeta, PackMeta.class);
		}
		
		static PackMeta getFromFile(String filePath) throws IOException {
			String smeta = IOUtils.getFileAsString(filePath);
			return TextUtils.isEmpty(smeta) ? null : StickmanApp.sGson.fromJson(smeta, PackMeta.class);
		}
	}
	
    public static enum ASSET {
    	PACK,
    	ITEMS, BGS,
    	THUMB,
    	MANIFEST, META;
    }
    
	/**
	 * A null asset and PACK both give the pack folder, since PACK adds no suffix; for example,
	 * pack "a.b" with ITEMS gives StickmanApp.PACKS_DIR + "/a.b/items".
	 */
	public static String getPath(String packName, ASSET what) {
		if (what == null) {
			return StickmanApp.PACKS_DIR + "/" + packName;
		} else {
			String suffix = "";
	    	switch (what) {
	    	case ITEMS: suffix = "/items"; break;
	    	case BGS: suffix = "/bgs"; break;
	    	case THUMB: suffix = "/logo.png"; break;
	    	case MANIFEST: suffix = "/manifest.xml"; break;
	    	case META: suffix = "/meta.txt"; break;
	    	}		
	    	return StickmanApp.PACKS_DIR + "/" + packName + suffix;	
		}	    
	}
	
	public static String getTranslationPath(String packName, String lang) {
		return StickmanApp.PACKS_DIR + "/" + packName + "/translate_" + lang + ".xml";
	}
	
	public static List<String> getPacks() {
		// Only folders whose name contains a dot count as packs.
		File[] dirs = new File(StickmanApp.PACKS_DIR).listFiles(new FileFilter() {			
			@Override
			public boolean accept(File file) {
				return (file.isDirectory() && file.getName().contains("."));
			}
		});
		
		// handling hidden packs unhiding
		
		List<String> packs = new LinkedList<String>();
		
		// listFiles returns null when the folder is missing or unreadable, which leaves the list
		// empty.
		if (dirs != null) {
			for (File f : dirs) {
				if (!sHiddenPacks.contains(f.getName())) {
					packs.add(f.getName());
				}
			}
		}
					
		return packs;
	}

    public static boolean isUnhidden(String packName) {
        SharedPreferences sp = StickmanApp.sInstance.getSharedPreferences(PREF_UNHIDDEN, Context.MODE_PRIVATE);
        return sp.contains(packName);
    }
	
	
	public static void unhide(String packName) {		
		SharedPreferences sp = StickmanApp.sInstance.getSharedPreferences(PREF_UNHIDDEN, Context.MODE_PRIVATE);
		// commit writes synchronously, and removing the name from the set lets the next getPacks
		// call show the pack.
		sp.edit().putBoolean(packName, true).commit();
		sHiddenPacks.remove(packName);
	}
	
	// format - pack_name:bg_name
	public static List<String> getPackBgs(String packName) {
		List<String> backgroundsStrings = new ArrayList<String>();
		
		File bgDir = new File(getPath(packName, ASSET.BGS));
		if (bgDir.exists()) {
			String[] bgs = bgDir.list(new FilenameFilter() {			
				@Override
				public boolean accept(File file, String filename) {
					return filename.endsWith(".zip");
				}
			});
			
			if (bgs != null && bgs.length > 0) {
		 		for (String bg : bgs) { 
	            	// For example, forest.zip in pack a.b becomes "a.b:forest"; a pack with no bgs
	            	// folder gives an empty list.
	            	backgroundsStrings.add(packName + ":" + bg.replaceAll("\\.zip$", "")); 
	            }
		 		
			}
		}   
		
		return backgroundsStrings;

	}
	
	public static List<String> getItemsNames(String packName) {
		List<String> list = new LinkedList<String>();
		
		File itemsDir = new File(getPath(packName, ASSET.ITEMS));
		
		// list returns null when the items folder is missing, and the null check below turns that
		// into an empty list.
		String[] items = itemsDir.list(new FilenameFilter() { 
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".ati");
			}
		});
		
		
		if (items != null && items.length > 0) {
			for (String s : items) {
				list.add(s.replaceAll("\\.ati$", ""));
			}
		}		
		return list;
	}
	
	public static Bitmap getPackThumb(String packName) {
		return BitmapFactory.decodeFile(getPath(packName, ASSET.THUMB));
	}
	
	
	
	public static boolean packExists(String packName) {
		// A pack counts as present when either its unpacked folder or a .atp file at the same base
		// path exists.
		return (new File(getPath(packName, ASSET.PACK))).exists()
				|| (new File(getPath(packName, ASSET.PACK) + ".atp")).exists();
	}
	
	public static PackMeta unpackExternal(File file, String packName) throws IOException {
		// Meta is read from the archive before extraction, so the returned value can be null even
		// when the unpack succeeds.
		PackMeta meta = PackMeta.extractFromPack(file.getAbsolutePath());
		if (meta == null) Log.e(TAG, "No meta.. " + packName);
		else Log.e(TAG, "Got meta.. " + meta.mSysName);

		File targetDir = new File(getPath(packName, ASSET.PACK));
		ZipUtils.unpackAll(file.getAbsolutePath(), targetDir.getAbsolutePath());
		return meta;
	}
	
	/**
	 * checks pack version, updates and unpacks if needed
	 */
	public static void unpackAllEmbedded(Context ctx) {
		try {
			// Each asset name loses ".atp" to become a pack name. unpackEmbedded catches its own
			// errors, so one bad pack does not stop the rest, while a failure to list the folder
			// skips all of them.
			for (String s : ctx.getAssets().list("packs")) {
					unpackEmbedded(s.replace(".atp", ""), ctx);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void unpackEmbedded(String packName, Context ctx) {
		try {
			final String oldMetaFile = ExternalPack.getPath(packName, ASSET.META);		
			PackMeta oldMeta = PackMeta.getFromFile(oldMetaFile);
			// No installed meta counts as version 0.
			int oldVersion = oldMeta == null ? 0 : oldMeta.version;
			
			final String assetsPath = "packs/" + packName + ".atp";
			InputStream is = ctx.getAssets().open(assetsPath);				
			
			// Only meta.txt is extracted at this point, to read the bundled version before the
			// whole archive is copied.
			File newMetaFile = ZipUtils.unpack(is, "meta.txt", StickmanApp.INTERNAL_UTIL);
			PackMeta newMeta = PackMeta.getFromFile(newMetaFile.getAbsolutePath());
			int newVersion = newMeta == null ? 0 : newMeta.version;
			
			// With version checks on, only a strictly newer bundled pack is installed: old 2 with
			// new 3 updates, and equal versions are ignored.
			if (CHECK_VERSIONS == false || newVersion > oldVersion) {
				Log.e(TAG, String.format("Updating pack %1$s versions %2$d -> %3$d", packName, oldVersion, newVersion));
				File tempPackFile = new File(StickmanApp.INTERNAL_UTIL, "~temp_pack.atp");
				IOUtils.copyFromAssets(ctx.getAssets(), assetsPath,  tempPackFile.getAbsolutePath());
				// The old folder is cleared before unpacking, so files missing from the new
				// version do not remain.
				deletePack(packName);
				unpackExternal(tempPackFile, packName);			
			} else {
				Log.e(TAG, "Ignoring pack " + packName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private static void deletePack(String sysName) throws IOException {
		// A null asset gives the pack's root folder, and nothing is done when that folder is
		// absent.
		File dir = new File(getPath(sysName, null));
		if (dir.exists()) {
			FileUtils.cleanDirectory(dir);
		}
	}
}
