/*
 * Builds and holds the catalogue of scene items, grouped into packs. The packs are the common pack
 * and the native scenes, read from asset manifest.xml files; the external packs, read from their
 * own manifest files; and a custom pack "@" built from .ati files. The single instance loads
 * everything on first use and parses each manifest into Item objects. It groups those items into
 * Dir folders, then unlocks items by giving them a full name, through the native prepareItems call
 * or the reward list. Items whose mFullName is still null count as locked.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Xml;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.ManifestUtils;

/**
 * sname=<name> name of the item without namespace
 * fullname=<scene>:<name>
 * age=<age>
 * 
 * 
 * <manifest>
 * 	<item fullname="batman:bat2" sname = "bat"/>
 *  <item sname="bat2" set="Capes"/>
 * </manifest>
 */
public class Manifest {
	
	private static final String TAG = "Stickman.Manif";
	
	/**
	 * Packs keyed by name: "common", each external and native scene name, and "@" for custom
	 * items; a pack put later under the same name replaces the earlier one.
	 */
	private Map<String, Pack> mPacks = new HashMap<String, Pack>();
	
	private static Manifest sInstance;
	
	public static final int DEFAULT_THUMB_SIZE = 90; 
	/**
	 * Black 90x90 placeholder that getThumb returns for a null item; RGB_565 has no alpha channel,
	 * so it is opaque.
	 */
	private static Bitmap sDefThumb = Bitmap.createBitmap(DEFAULT_THUMB_SIZE, DEFAULT_THUMB_SIZE, Bitmap.Config.RGB_565);
	static {
		sDefThumb.eraseColor(Color.BLACK);
	}
	
	/**
	 * Translation of "custom" from the common pack, set by load(); it names the only folder of the
	 * custom pack and is the mDir of every custom item.
	 */
	private static String CUSTOM_DIR_NAME;
	
	boolean mUnlocked = false;
	
	private Manifest() {
	}

	/**
	 * sInstance is assigned before load() runs, so Pack.translate calls made while loading reach
	 * this same instance. Because "common" is put into the map first, the map is no longer empty
	 * by then and no nested load starts.
	 */
	public static Manifest getInstance() {
		if ( sInstance == null ) {
			sInstance = new Manifest();
			sInstance.load();
		}else if (sInstance.mPacks.size() == 0){
			sInstance.load();
		}
		return sInstance;
	}
	
	/**
	 * Does nothing when no verify string is stored for the pack; otherwise passes the string and
	 * all of the pack's items, as an Object array with its length, to the native prepareItems.
	 */
	private void preparePack(String packName) {
		String value = DbUtils.getVerifyString(StickmanApp.sInstance, packName);
		if (TextUtils.isEmpty(value)) return;
		Pack p = getPack(packName);
		Object[] items = p.mItems.toArray();
		prepareItems(value, items, items.length);
	}
	
	public void prepareAll() {
		// Only packs that DbUtils reports as unlocked go through preparePack; reward items are
		// then unlocked one by one, whatever their pack.
		for (Pack p : mPacks.values()) {
			if (DbUtils.isUnlocked(StickmanApp.sInstance, p.mName)) {
				preparePack(p.mName);
			}
		}
		
		// reward items get a full name, which marks them as not locked
		List<String> granted = ManifestUtils.getRewardItems();
		for (String itemName : granted) {
			// Pack lookups compare against makeFullName(), not mFullName, so locked items are
			// found too; an unknown name is skipped, but a name without a scene part throws.
			Item item = findByFullName(itemName);
			if (item != null) {
				item.setFullName();
			}
		}
	}
	
	/**
	 * The result keeps the order of the arguments; an unknown name leaves null in its slot.
	 */
	public Pack[] getPacks(String ... packs) {
		Pack[] result = new Pack[packs.length];
		for (int i = 0; i < packs.length; i++) {
			result[i] = getPack(packs[i]);
		}
		return result;
	}
	
	/**
	 * Same as the varargs form: order kept, null for unknown names.
	 */
	public Pack[] getPacks(List<String> packs) {
		Pack[] result = new Pack[packs.size()];
		for (int i = 0; i < packs.size(); i++) {
			result[i] = getPack(packs.get(i));
		}
		return result;
	}
	
	public Set<String> getPacksNames() {
		// HashMap.keySet is a live view, so it changes on the next load() and includes "@".
		return mPacks.keySet();
	}
	
	public Pack getPack(String packName) {
		return mPacks.get(packName);
	}
	
	public void load() {
		// Order matters: common goes first because CUSTOM_DIR_NAME comes from it and every other
		// pack falls back to it in translate() while its manifest is parsed.
		mPacks.clear();

		Pack nativePack = obtainNativePack("common");
		mPacks.put("common", nativePack);
		
		CUSTOM_DIR_NAME = nativePack.translate("custom");
		
		// A pack whose manifest cannot be read is left out.
		List<String> exts = ExternalPack.getPacks();
		for (String packName : exts) {
			Pack extPack = obtainExternalPack(packName);
			if (extPack != null) mPacks.put(packName, extPack);
		}
		
		// Native scenes are added after external packs, so a native scene with an external pack's
		// name replaces it.
		List<String> natives = SceneManager.getNativeScenes();
		for (String packName: natives ) {
			Pack pack = obtainNativePack(packName);
			if (pack != null) mPacks.put(packName, pack);
		}
		
		Pack customPack = obtainCustomPack();
		// The custom pack must be in the map before updateCustomPack(), which fetches it by "@";
		// prepareAll() runs last so it sees every pack.
		mPacks.put("@", customPack);
		updateCustomPack();
		
		prepareAll();
	}
	
	/**
	 * Sums each pack's set size, skipping "@"; the set holds loose items plus one entry per
	 * folder, so 3 loose items and 2 folders of 5 items count 5, not 13.
	 */
	public int getItemsNumber() {
		int size = 0;
		for (String key : mPacks.keySet()) {
			if ("@".equals(key)) continue;
			size += mPacks.get(key).size();
		}
		return size;
	}
	
	private Pack obtainCustomPack() {
		Pack cusPack = new Pack("@", true);
		cusPack.mName = "@";
		return cusPack;
	}
	
	/**
	 * Rebuilds the custom pack from disk. If list() returns null, as File.list does when the
	 * directory cannot be read, the pack stays empty with no folder.
	 */
	public Pack updateCustomPack() {
		Pack custPack = getPack("@");
		
		custPack.clear();

		String[] foundCustoms = StickmanApp.getCustomItemsDir().list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".ati") && !filename.startsWith("~");
			}
		});
		

		if (foundCustoms != null) {
			// create folder
			custPack.mFolders.put(CUSTOM_DIR_NAME, new Dir(CUSTOM_DIR_NAME));
			
			// scan items
			for (String str : foundCustoms) {
				// The own name is the text before the first dot, so "cape.old.ati" gives "cape".
				String ownName = str.split("\\.")[0];
				custPack.mItems.add(makeCustomItemByName(ownName));
				custPack.add(makeCustomItemByName(ownName));
			}
			
			// Every custom item has mDir equal to CUSTOM_DIR_NAME, so folder() puts all of them
			// into that one Dir and the set holds only that folder.
			custPack.folder();
		}
		return custPack;
	}
	
	/**
	 * Custom items get their full name "@:<name>" at once, so they are never locked; meta.txt may
	 * then override scale and face length.
	 */
	public Item makeCustomItemByName(String ownName) {
		Item item = new Item();
		item.mType = Item.TYPE.CUSTOM;
		item.mPackName = "@";
		item.mDir = CUSTOM_DIR_NAME;
		item.mSystemName = ownName;
		item.mHumanName = item.mSystemName;
		item.setFullName();
		readMeta(item);
		return item;
	}
	
	/**
	 * Reads meta.txt from the item's .ati archive when both exist; any failure is printed and
	 * ignored, leaving the item's current scale and face length.
	 */
	private void readMeta(Item item) {
		try {
			File f = new File(item.getFullPath());
			if (f.exists() && ZipUtils.hasFile(f.getAbsolutePath(), "meta.txt") ) {
				
				String metaJson = (String) ZipUtils.fromZip(f, "meta.txt", new ZipUtils.ICreator() {
					@Override
					public Object create(InputStream is) {
						String res = "";
						try {
							BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
							String line = null;
							// Lines are joined without line breaks; a read error returns whatever
							// was read so far.
							while ((line = br.readLine()) != null) {
								res +=line;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}	
						return res;
					}
				});
				
				if (!TextUtils.isEmpty(metaJson)) {
					UnitMeta meta = UnitMeta.fromJson(metaJson);
					// A scale of 0.01 or less, or a face length of 0 or less, counts as absent and
					// keeps the existing value.
					if (meta.scale > 0.01f) item.mScale = meta.scale;
					if (meta.face_len > 0) item.mFaceLength = meta.face_len;
				}				
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On any failure this returns null, and load() leaves the pack out.
	 */
	private Pack obtainNativePack(String packName) {
		Pack natPack = new Pack(packName, false);
		
		// Items here keep type OWN, so their full names are "<pack>:<sname>", the common pack's
		// included.
		try (InputStream is = StickmanApp.sInstance.getAssets().open("scenes/" + packName + "/manifest.xml")) {
			parse(is, natPack.mItems, natPack.mFolders, natPack);
			natPack.folder();
		} catch (Exception e) {
			e.printStackTrace();
			natPack = null;
		}
		return natPack;
	}
	
	/**
	 * Any failure returns null, and load() then leaves the pack out.
	 */
	private Pack obtainExternalPack(String packName) {
		Pack extPack = new Pack(packName, true);
		
		File manifFile = new File(ExternalPack.getPath(packName, ExternalPack.ASSET.MANIFEST));
		try (InputStream is = new FileInputStream(manifFile)) {
			parse(is, extPack.mItems, extPack.mFolders, extPack);
			
			// Items are retyped EXTERNAL after parsing, which points getFullPath() at their .ati
			// archives so readMeta can find them; meta values override the manifest scale.
			for (Item it : extPack.mItems) {
				it.mType = Item.TYPE.EXTERNAL;
				readMeta(it);
			}
			
			extPack.folder();
		} catch (Exception e) {
			e.printStackTrace();
			extPack = null;
		}
		return extPack;
	}
	
	/**
	 * Walks the document once; only item and manifest start tags are used. A malformed age, scale
	 * or def_scale number throws, which makes the caller drop the whole pack.
	 */
	private void parse(InputStream is, List<Item> items, Map<String, Dir> folders, Pack hostPack) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		
		int eventType = parser.getEventType();
		// Scale for items with no scale attribute; the manifest tag replaces it, so it applies
		// only to items that come after that tag.
		float defScale = 1f;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
	         switch (eventType) {
	         case XmlPullParser.START_DOCUMENT:
	        	 break;
	         case XmlPullParser.START_TAG:
	        	 String name = parser.getName();
	        	 if (name.equalsIgnoreCase("item")){
	        		 Item item = new Item();
	        		 item.mSystemName = parser.getAttributeValue("", "sname");
	        		 item.mHumanName = hostPack.translate(item.mSystemName);
	        		 
	        		 item.mPackName = hostPack.mName;
	        		 
	        		 // Falls back to the system name when the translation is empty.
	        		 if (TextUtils.isEmpty(item.mHumanName)) {
	        			 item.mHumanName = item.mSystemName;
	        		 }
	        		 
	        		 String defSetName = parser.getAttributeValue("", "set");
	        		 if (defSetName != null) {
	        			 // Translated the same way as the folder key below, so item.mDir matches a
	        			 // key in folders.
	        			 String setName = hostPack.translate(defSetName);
	        			 item.mDir = setName;
	        		 }
	        		 
	        		 // Without a fullname attribute mFullName stays null and the item counts as
	        		 // locked until prepareAll gives it one.
	        		 item.mFullName = parser.getAttributeValue("", "fullname");
	        		 // Boolean.parseBoolean is true only for "true" in any letter case; a missing
	        		 // attribute gives false.
	        		 item.mIsFaceable = Boolean.parseBoolean(parser.getAttributeValue("", "faceable"));
	        		 item.mHidden = Boolean.parseBoolean(parser.getAttributeValue("", "hidden"));
	        		 
	        		 String sAge = parser.getAttributeValue("", "age");
	        		 // In kids mode any item with age 1 or more is hidden, whatever its hidden
	        		 // attribute says.
	        		 if (!TextUtils.isEmpty(sAge) &&
	        				 Integer.parseInt(sAge) >= 1 && 
	        				 StickmanApp.getSettings().mKidsMode) {
	        			 item.mHidden = true;
	        		 }
	        		 
	        		 String sScale = parser.getAttributeValue("", "scale");
	        		 item.mScale = TextUtils.isEmpty(sScale) ? defScale:Float.parseFloat(sScale);
	        		 
	        		 if (folders != null) {
	        			 String defDirName = parser.getAttributeValue("", "set");
	        			 String dirName = hostPack.translate(defDirName);
		        		 if (!TextUtils.isEmpty(dirName)) {
		        			 folders.put(dirName, new Dir(dirName));
		        		 }
	        		 }
	        		 items.add(item);
	        	 }else if (name.equalsIgnoreCase("manifest")){
	        		String sDefScale = parser.getAttributeValue("", "def_scale");
	        		defScale = TextUtils.isEmpty(sDefScale) ? 1.f : Float.parseFloat(sDefScale);
	        		hostPack.mDefScale = defScale;
	        		
	        		String bgSwitch = parser.getAttributeValue("", "use_common_bg");
	        	    // Only the exact text "false" turns the common background off.
	        	    if ("false".equals(bgSwitch)) {
	        	    	hostPack.mUseCommonBg = false;
	        	    }
	        	    
	        	 }
	             break;
	         }
	         eventType = parser.next();
		}
	}
	
	/**
	 * Removes only Item entries marked hidden; folders and other entries stay, and items inside a
	 * Dir are not checked.
	 */
	public static void removeHiddenItems(List<IItem> items) {
		Iterator<IItem> iter = items.iterator();
		while (iter.hasNext()) {
			IItem it = iter.next();
			if (it instanceof Item) {
				Item item = (Item)it;
				if (item.mHidden) {
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * A name with an empty scene part throws IllegalStateException. Packs are searched in HashMap
	 * order and the first match wins; the result is null when nothing matches.
	 */
	public Item findByFullName(String fullname) {
		if (TextUtils.isEmpty(Scene.extractSceneName(fullname))) {
			throw new IllegalStateException();
		}
		
		fullname = SceneHelper.removeNumber(fullname);
		
		Item item = null;
		for (Pack p : mPacks.values()) {
			item = p.findByFullName(fullname);
			if (item != null) {
				return item;
			}
		}
		
		return item;
	}
	
	/**
	 * Custom and external items keep thumb.png inside their .ati archive, the others in the asset
	 * folder from getFullPath(); an IOException yields null.
	 */
	public Bitmap getThumb(Item item) {
		if (item == null) return sDefThumb;
		Bitmap bm;
		InputStream thumbIs = null;
		try {
			if (item.mType == Item.TYPE.CUSTOM || item.mType == Item.TYPE.EXTERNAL) {
				String path = item.getFullPath();
				bm = ZipUtils.getBitmap(path, "thumb.png");
			}else {
				String path = item.getFullPath() + "/thumb.png";
				thumbIs = StickmanApp.sInstance.getAssets().open(path);
				bm = BitmapFactory.decodeStream(thumbIs);
				IOUtils.closeQuietly(thumbIs);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			bm =  null;
		} finally {
			IOUtils.closeQuietly(thumbIs);
		}
		
		return bm;
	}
	
	public boolean isItemFaceable(String name) {
		return findByFullName(name).mIsFaceable;
	}
	
	public boolean isItemEditable(String fullName) {
		// Only items of the custom pack "@" are editable.
		String sceneName = Scene.extractSceneName(fullName);
		if ("@".equals(sceneName)) {
			return true;
		}
		
		return false;
	}
	
	static {
        // Loads the native library behind prepareItems when the class is initialized; if it cannot
        // be loaded, the class cannot be initialized.
        System.loadLibrary("prepare");
    }
	
    native boolean prepareItems(String value, Object[] items, int i);
	
	
	public static interface IItem extends Comparable<IItem> {
		public boolean isItem();
	}
	
	
	/**
	 * Always reports itself as sorting before the other entry.
	 */
	public static class Navigate implements IItem {
		public boolean isItem() {
			return false;
		}
		
		@Override
		public int compareTo(IItem another) {
			return -1;
		}
	}
	
	/**
	 * Always reports itself as sorting before the other entry.
	 */
	public static class EditorAdItem implements IItem {
		public boolean isItem() {
			return false;
		}
		
		@Override
		public int compareTo(IItem another) {
			return -1;
		}
	}
	
	/**
	 * Always reports itself as sorting after the other entry.
	 */
	public static class ConfigItem implements IItem {
		public boolean isItem() {
			return false;
		}
		
		@Override
		public int compareTo(IItem another) {
			return 1;
		}
	}
	
	/**
	 * The set itself is the top-level view, rebuilt by folder(): items without a folder plus one
	 * Dir per folder. mItems holds every item in manifest order, and mFolders holds the folders by
	 * translated name.
	 */
	public static class Pack extends HashSet<IItem>{
		public String mName;
		public Map<String, Dir> mFolders = new HashMap<String, Dir>();
		List<Item> mItems = new LinkedList<Item>();
		
		private SuperManifestTranslator mTranslator;
		public boolean mExternal;

		/**
		 * The custom pack uses the translation of "custom"; other packs use their own "pack_name"
		 * entry, without the common fallback, or else the raw pack name.
		 */
		public String getTranslatedName() {
			String name = mName;
			if ("@".equals(mName)) {
				name = translate("custom");
			}else {
				String localized = mTranslator.translate("pack_name");
				if (localized != null) {
					name = localized;
				}
			}
			
			return name;
		}
		
		/**
		 * Default scale from the manifest's def_scale attribute; 1 when absent.
		 */
		public float mDefScale = 1f;
		public boolean mUseCommonBg = true;
		
		Pack(String name, boolean isExternal) {
			this.mName = name;
			this.mExternal = isExternal;

			mTranslator = new SuperManifestTranslator(mName, mExternal);
		}
		
		/**
		 * Uses super.clear() because the overridden clear() would also wipe mItems and mFolders,
		 * which this rebuild reads. An item whose set has no Dir in mFolders is left out of the
		 * view but stays in mItems.
		 */
		void folder() {
			super.clear();
			for (Item item : mItems) {
				if (item.isInSet()) {
					Dir dir = mFolders.get(item.mDir);
					if (dir != null) {
						dir.mItems.add(item);
					}
					continue;
				}
				add(item);
			}

			addAll(mFolders.values());
		}

        /*
        * Обычный translate: если в этом наборе перевода нет,
		 * идём за переводом в набор common.
        */
		public String translate(String name) {
			String result = name;
            String tmp = mTranslator.translate(name);

			if (tmp != null) {
				result = tmp;
			}
			else {
			    // для common перевода больше искать негде, для остальных пробуем common
				if (!mName.equals("common")) {
                    tmp = getInstance().getPack("common").translate(name);
                }
                if (tmp != null) {
                    result = tmp;
                }
            }
			// When neither this pack nor common has a translation, the key itself is returned
			// unchanged.
			return result;
		}
		
		/**
		 * Matches makeFullName() rather than mFullName, so locked items are found as well; the
		 * first match in manifest order wins.
		 */
		public Item findByFullName(String fullname) {
			for (Item item : mItems) {
				if (fullname.equals(item.makeFullName())) {
					return item;
				}
			}
			
			return null;
		}

		@Override
		public void clear() {
			super.clear();
			mFolders.clear();
			mItems.clear();
		}

		/**
		 * Locked means no full name yet; the list returned is a new one.
		 */
		public List<Item> getLockedItems() {
			List<Item> locked = new LinkedList<Item>();
			for (Item item : mItems) {
				if (item.mFullName == null) {
					locked.add(item);
				}
			}
			
			return locked;
		}
	}
	
	/**
	 * Equality and hashing use only the name, so mFolders and the pack set keep one folder per
	 * name.
	 */
	public static class Dir implements IItem {
		public String mDirName = "";
		public List<Item> mItems = new LinkedList<Item>();
		
		public Dir(String name){
			mDirName = name;
		}
		
		@Override
		public boolean isItem() {
			return false;
		}
		
		@Override
		public int compareTo(IItem another) {
			if (another instanceof Dir) {
				if (!((Dir) another).mDirName.equals(CUSTOM_DIR_NAME)) {
					return -1;
				}
				return 1;
			}else if (another instanceof EditorAdItem) {
				return 1;
			}
			return -1;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null || o.getClass() != Dir.class) return false;
			Dir another = (Dir) o;
			return mDirName.equals(another.mDirName);
		}
		
		@Override
		public int hashCode() {
			return mDirName.hashCode();
		}

		/**
		 * Matches by system name, not full name.
		 */
		public boolean has(String item) {
			for (Item i : mItems) {
				if (i.mSystemName.equals(item)) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Equality and hashing use only the system name, so items with the same sname from different
	 * packs are equal.
	 */
	public static class Item implements IItem {
		public enum TYPE {
			OWN, COMMON, CUSTOM, EXTERNAL
		}
		
		public TYPE mType = TYPE.OWN;
		public String mPackName;
		public String mSystemName;
		public String mHumanName;
		public String mFullName;
		
		public boolean mIsFaceable = false;
		
		public String mDir = "";

		public float mScale = 1.0f;
		public int mFaceLength = 100;
		
		public boolean mHidden = false;
		
		private Item() {}
		
		@Override
		public boolean isItem() {
			return true;
		}
		
		@Override
		public int compareTo(IItem another) {
			if (another instanceof Navigate || another instanceof Dir || another instanceof EditorAdItem) {
				return 1;
			}
			if (another instanceof ConfigItem) return -1;
			Item anotherItem = (Item)another;
			if (this.mFullName == null && anotherItem.mFullName == null) return 0;
			if (this.mFullName == null && anotherItem.mFullName != null) return 1;
			if (anotherItem.mFullName == null && this.mFullName != null) return -1;
			return 0;
		}
		
		public String getFullName() {
			return mFullName;
		}
		
		/**
		 * Unlocks the item by storing its computed full name.
		 */
		void setFullName() {
			mFullName = makeFullName();
		}
		
		@Override
		public int hashCode() {
			return mSystemName.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			Item another = (Item)o;
			return mSystemName.equals(another.mSystemName);
		}

		/**
		 * For example, an OWN or EXTERNAL item "bat2" in pack "batman" gives "batman:bat2", a
		 * CUSTOM one gives "@:bat2", and a COMMON one gives "bat2".
		 */
		public String makeFullName() {
			String fullName = null;
			
			switch (mType) {
			case COMMON:
				fullName = mSystemName;
				break;
			case OWN:
			case EXTERNAL:
				fullName = mPackName + ":" + mSystemName;
				break;
			case CUSTOM:
				fullName = "@" + ":" + mSystemName;
				break;
			default:
				fullName = "<error>";
				break;
			}
			
			return fullName;
		}
		
		public boolean isInSet() {
			return !TextUtils.isEmpty(mDir);
		}
		
		public String getFullPath() {
			String fullPath = null;
			
			switch (mType) {
			case COMMON:
				fullPath = "items/" + SceneHelper.removeNumber(mSystemName); 
				break;
			case OWN:
				fullPath = "scenes/" + mPackName + "/" + SceneHelper.removeNumber(mSystemName); 
				break;
			case EXTERNAL:
				fullPath = ExternalPack.getPath(mPackName, ExternalPack.ASSET.ITEMS) + "/" + mSystemName + ".ati";
				break;
			// A file in the writable custom dir wins; otherwise the read-only dir path is returned
			// even if no file exists there.
			case CUSTOM:
				File f1 = new File(StickmanApp.getCustomItemsDir() + "/" + mSystemName + ".ati");
				if (f1.exists()) {
					fullPath = f1.getAbsolutePath();
				}else {
					fullPath = StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati";
				}
				break;
			}
			
			return fullPath;
		}
		
	}
}
