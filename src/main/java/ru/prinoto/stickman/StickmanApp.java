/*
 * Sets up the process on launch, in this order: it stores the static instance, resolves and
 * creates the storage directories, seeds the demo files once per marker, and loads preferences
 * into a single AppSettings exposed by getSettings. Only in the main process does it empty the
 * read-only custom directories, run legacy migrations, unpack embedded packs, load the Manifest,
 * copy paths into AppStatic and install callbacks into Stuff. Other code calls updateSettings to
 * reload AppSettings after preferences change, and setKidsMode to carry kids mode into pack
 * visibility and the landing screen.
 */
package ru.prinoto.stickman;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.Stuff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.Backup;
import ru.prinoto.stickman.utils.Legacy;
import ru.prinoto.stickman.utils.UpdatesData;

public class StickmanApp extends Application {

	/**
	 * The external storage root is read once, when the class is initialised.
	 */
	public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/AnimatingTouch";
	public static final String MOVIES_DIR = Environment.getExternalStorageDirectory() + "/Movies";
	public static final String UTIL_DIR = APP_DIR + "/util";

	public static final String TV_DIR = APP_DIR + "/tv";
	public static final String TEMP_IMAGES_DIR = APP_DIR + "/tempImages";
	public static final String TEMP_SOUNDS_DIR = APP_DIR + "/tempSounds";
	public static final String AUDIO_FOR_CONVERTING = TEMP_SOUNDS_DIR + "/voice.raw";
	public static final String AUDIO_FOR_CONVERTING_PREPARED = TEMP_SOUNDS_DIR + "/voice_prepared.raw";

	public static final String EXT_ITEM = ".ati";
	public static final String EXT_SAVED = ".ats";
	public static final String EXT_PACK = ".atp";
	public static final String EXT_BG = ".zip";

	/**
	 * These paths stay null until initDirs runs inside onCreate.
	 */
	public static String CUSTOM_ITEMS_DIR;
	public static String CUSTOM_ITEMS_DIR_RO;
	public static String TEMPLATES_DIR;
	public static String SAVED_DIR;
	public static String NETWORK_OPS_DIR;
	public static String SCREENSHOTS_DIR;
	public static String PACKS_DIR;
	public static String INTERNAL_AUDIO_DIR;
	public static String MARKERS;
	public static String MUSIC;
	public static String CUSTOM_BG_DIR;
    public static String CUSTOM_BG_DIR_RO;
	public static String INTERNAL_UTIL;
	public static String PIPENAME;

	public static Gson sGson = new Gson();

	/**
	 * Measured in seconds: 3 * 24 * 60 * 60 = 259200, three days.
	 */
	public static final long TRIAL_TIME = 3 * 24 * 60 * 60;
	public static final String FIRST_LAUNCH_FILE = APP_DIR + "/.fl";

	/**
	 * Assigned in initSettings, so getSettings returns null until onCreate has run.
	 */
	private static AppSettings sSettings;
	public static StickmanApp sInstance;

	public SceneManager mSceneManager;

	private static Set<String> sFontLangs = new HashSet<>();

	public static class AppSettings {
		/**
		 * Both values are in milliseconds: 24*60*60*1000 = 86,400,000 (one day), and 3*60*1000 =
		 * 180,000 (three minutes).
		 */
		public static long NO_ADS_TIMEOUT = 24 * 60 * 60 * 1000; //hours
		public static long INTERSTITIAL_TIMEOUT = 3 * 60 * 1000; // minutes
		public static int DEFAULT_SKELETON_COLOR = Color.parseColor("#ff7100");
		public static int DEFAULT_EDITOR_BG_COLOR = Color.LTGRAY;

		/**
		 * Indexed in step with mSpeedNames: slow=36, normal=24, fast=15, very fast=9.
		 */
		public final int[] INTERFRAMES_NUMBER = new int[4];
		public String[] mSpeedNames = new String[4];

		public String mOrientation;

		public final int FPS = 60;

		public boolean mUseDoubleClick = true;
		public boolean mShowPrevFrame = true;
		public int mSkeletonColor = DEFAULT_SKELETON_COLOR;
		public boolean mShowBg = true;
		public boolean mVibrate = true;
		public boolean mBb = false;
		public boolean mUnlimitedFrames = false;
		public int mMaxFrames = 100;
		public Boolean mDev = false;
        public boolean mNotifications = true;
        public boolean mKidsMode = false;
        public boolean mFullScreen = false;

		private Context mCtx;

		/**
		 * The context is needed here to resolve the localised speed names.
		 */
		AppSettings(Context ctx) {
			mCtx = ctx;
			INTERFRAMES_NUMBER[0] = 36;
			INTERFRAMES_NUMBER[1] = 24;
			INTERFRAMES_NUMBER[2] = 15;
			INTERFRAMES_NUMBER[3] = 9;
			
			mSpeedNames[0] = mCtx.getString(R.string.slow);
			mSpeedNames[1] = mCtx.getString(R.string.normal);
			mSpeedNames[2] = mCtx.getString(R.string.fast);
			mSpeedNames[3] = mCtx.getString(R.string.very_fast);
		}

		public void setUnlimitedFrames(boolean u) {
			// Integer.MAX_VALUE stands for no frame limit; false restores the cap of 100.
			mMaxFrames = u ? Integer.MAX_VALUE : 100;
		}
	}

	/**
	 * Strips every EXT_SAVED occurrence and then appends one, so both "movie" and "movie.ats" map
	 * to SAVED_DIR/movie.ats.
	 */
	public static String getSaveArchiveName(String name) {
		String s = name.replace(EXT_SAVED, "");
		return SAVED_DIR + "/" + s + EXT_SAVED;
	}

    public static String sAndroidId;

	@Override
	public void onCreate() {
		super.onCreate();

        initStaticThings();

        PrefUtils.recordFirstInstalledVersion();

        // ANDROID_ID can come back null, so it is replaced by "<unknown>" and readers always get a
        // non-null string.
        sAndroidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (sAndroidId == null) {
            sAndroidId = "<unknown>";
        }


		// Migration, unpacking and callback setup run once, in the process named after the
		// package, not in helper processes.
		if (isMainProcess()) {
            doDirsCleanup();
            Legacy.renameZipToAti();
            Legacy.copyCustomsFromSD(this);
            ExternalPack.unpackAllEmbedded(getApplicationContext());

			// Called for its side effect of building the Manifest after the embedded packs are
			// unpacked.
			Manifest.getInstance();

            AppStatic.APP_DIR = APP_DIR;
            AppStatic.UTIL_DIR = UTIL_DIR;
            AppStatic.TEMPLATES_DIR = TEMPLATES_DIR;
            AppStatic.CUSTOM_ITEMS_DIR = CUSTOM_ITEMS_DIR;
            AppStatic.CUSTOM_ITEMS_DIR_RO = CUSTOM_ITEMS_DIR_RO;

            // This unlock check answers true for every item.
            Stuff.sPurchasesInterface = new Stuff.IPurchases() {
                @Override
                public boolean isUnlocked(String what) {
                    return true;
                }
            };
            Stuff.sSceneInterface = new Stuff.ISceneConnection() {
                @Override
                public boolean isItemInUse(String itemName) {
                    Scene currScene = mSceneManager.getCurrentScene();
                    return currScene.isItemUsed(itemName);
                }
            };
		}



		// Fonts are loaded in every process, because the code above runs only in the main process.
		Fonts.sRobotoTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		Fonts.sRobotoBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
		Fonts.sSurvivantTypeface = Typeface.createFromAsset(getAssets(), "fonts/survivant.ttf");

        UpdatesData.recordUpdate();

        CountryPolicy.getCountryAsync(new CountryPolicy.ICountry() {
            @Override
            public void onCountryDetermined(String country)  {
                Log.e("GOT COUNTRY", country);
            }

            @Override
            public void onCountryFailed() {

            }
        });

    }

	/**
	 * Exceptions are printed and swallowed so startup continues when cleaning fails.
	 */
	private void doDirsCleanup() {
        /*
           custom_ro directories contain read-only custom items; they are emptied on every start
         */
        try {
            FileUtils.cleanDirectory(CUSTOM_ITEMS_DIR_RO);
            FileUtils.cleanDirectory(CUSTOM_BG_DIR_RO);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks for this pid in the running-process list and compares that process's name with the
     * package name. It returns false when the pid is not listed.
     */
    private boolean isMainProcess() {
        int myPid = android.os.Process.myPid();

		ActivityManager actManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningAppProcessInfo processInfo : actManager.getRunningAppProcesses()) {
		    if (processInfo.pid == myPid) {
                Log.e("Process name", processInfo.processName);
		        return this.getPackageName().equals(processInfo.processName);
            }
        }
        return false;
    }


	/**
	 * Creates AppSettings before updateSettings reads into it; updateSettings dereferences
	 * sSettings.
	 */
	private void initSettings() {
		sSettings = new AppSettings(this);
		updateSettings();
	}

	public void updateSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sSettings.mShowBg = prefs.getBoolean("showbgPref", true);
		sSettings.mUseDoubleClick = prefs.getBoolean("doubleclickPref", true);
		// The color is stored as a decimal string; the default "#ff7100" parses to 0xFFFF7100 and
		// is written as "-36608".
		sSettings.mSkeletonColor = Integer.parseInt(prefs.getString("skeletonPref", AppSettings.DEFAULT_SKELETON_COLOR + ""));
		sSettings.mVibrate = prefs.getBoolean("vibroPref", true);
		sSettings.mBb = prefs.getBoolean("bbPref", false);
		sSettings.mUnlimitedFrames = prefs.getBoolean("unlimitedFramesPref", false);
		// Derives mMaxFrames from the stored flag, since the field alone does not set the cap.
		sSettings.setUnlimitedFrames(sSettings.mUnlimitedFrames);
		sSettings.mDev = prefs.getBoolean("dev", false);
		// Stored negated: a true "noNotif" turns notifications off.
		sSettings.mNotifications = !prefs.getBoolean("noNotif", false);
        sSettings.mKidsMode = prefs.getBoolean("kidsMode", false);
        sSettings.mFullScreen = prefs.getBoolean("fullScreen", false);

        // On first run the orientation default is written with commit: values[1] on tablets,
        // values[0] otherwise. The read below then finds a stored value.
        if (!prefs.contains("orientation")) {
            String[] values = getResources().getStringArray(R.array.screen_orientations_values);
            prefs.edit().putString("orientation" ,EnvUtils.isTablet() ? values[1] : values[0]).commit();
        }
        sSettings.mOrientation = prefs.getString("orientation", "portrait");
	}

	/**
	 * Updates the flag and adds or removes a pack id in ExternalPack.sHiddenPacks, then broadcasts
	 * UPDATE_SCENES and reloads the Manifest so screens pick up the new pack set. It needs
	 * sInstance, so it works only after onCreate.
	 */
	public static void setKidsMode(boolean on) {
	    getSettings().mKidsMode = on;
        if (on) {
            // hide Vioscream
			ExternalPack.sHiddenPacks.add("lansatro.vio");
        } else {
			ExternalPack.sHiddenPacks.remove("lansatro.vio");
        }
		Intent i = new Intent(NewLandingScreen2.UPDATE_SCENES);
		LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(i);
		Manifest.getInstance().load();

    }

	/**
	 * sInstance and the context holder come first because later steps may read them. sVibrator set
	 * here is what vibrate uses.
	 */
	private void initStaticThings() {
		sInstance = this;

		StaticContextHolder.mCtx = sInstance;
		ScrProps.initialize(this);
		initDirs();
		initSettings();
		sVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		Analytics.initTracker();
	}

	public static AppSettings getSettings() {
		return sSettings;
	}

	private void initDirs() {
		CUSTOM_ITEMS_DIR = getDir("customs", Context.MODE_PRIVATE).getAbsolutePath();
		CUSTOM_ITEMS_DIR_RO = getDir("customs_ro", Context.MODE_PRIVATE).getAbsolutePath();
		SAVED_DIR = getDir("saved", Context.MODE_PRIVATE).getAbsolutePath();
		NETWORK_OPS_DIR = getDir("net_ops", Context.MODE_PRIVATE).getAbsolutePath();
		SCREENSHOTS_DIR = APP_DIR + "/scrs";
		INTERNAL_AUDIO_DIR = getDir("audio", Context.MODE_PRIVATE).getAbsolutePath();
		PACKS_DIR = getDir("packs", Context.MODE_PRIVATE).getAbsolutePath();
		MARKERS = getDir("markers", Context.MODE_PRIVATE).getAbsolutePath();
		MUSIC = getDir("music", Context.MODE_PRIVATE).getAbsolutePath();
		CUSTOM_BG_DIR = getDir("bgs", Context.MODE_PRIVATE).getAbsolutePath();
        CUSTOM_BG_DIR_RO = getDir("bgs_ro", Context.MODE_PRIVATE).getAbsolutePath();
		TEMPLATES_DIR = getDir("templates", Context.MODE_PRIVATE).getAbsolutePath();
		INTERNAL_UTIL = getDir("util", Context.MODE_PRIVATE).getAbsolutePath();
		PIPENAME = INTERNAL_UTIL + "/pipe";

		// Creates each listed directory that is missing; mkdirs results are not checked.
		String[] dirs = new String[] { APP_DIR, TEMP_IMAGES_DIR, UTIL_DIR, SAVED_DIR, SCREENSHOTS_DIR, TEMP_SOUNDS_DIR, TV_DIR,
				Backup.BACKUP_SAVED_DIR, CUSTOM_ITEMS_DIR, CUSTOM_ITEMS_DIR_RO, INTERNAL_AUDIO_DIR,
				PACKS_DIR, MARKERS, MUSIC, MOVIES_DIR, CUSTOM_BG_DIR, CUSTOM_BG_DIR_RO, TEMPLATES_DIR,
				INTERNAL_UTIL };
		
		for (String dir: dirs) {
			File f = new File(dir); 
			if (!f.exists()) {
				f.mkdirs();
			}
		}

		// Demos are copied only while the ".demos15" marker in SAVED_DIR is absent, so changing
		// this string recopies them on the next start. The marker is created before copying, so a
		// failed copy is not retried.
		final String CURRENT_VERSION = "demos15";

		//загружаем демки
		File demos = new File(SAVED_DIR, "."+CURRENT_VERSION);
		if (!demos.exists()) {
			try {
				demos.createNewFile();
				copyDemos();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Copies every entry under the "demos" asset folder into SAVED_DIR under its own name.
	 */
	private void copyDemos() {
		try {
			String[] demos = getAssets().list("demos");
			for (String demo: demos) {
				copyDemo(demo, demo);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Errors are caught per demo, so one failed copy does not stop the rest.
	 */
	public void copyDemo(String assetDemo, String targetDemo) {
		AssetManager assets = getAssets();
		
		try {
			IOUtils.copyFromAssets(assets, "demos/" + assetDemo, SAVED_DIR + "/" + targetDemo);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isTrial() {
		return false;
	}

	/**
	 * Reads the first-launch epoch milliseconds from the first line of FIRST_LAUNCH_FILE and
	 * returns TRIAL_TIME minus the elapsed seconds, clamped at 0. For example, a launch one day
	 * ago gives 259200 - 86400 = 172800. A missing file, an empty line, zero or a parse error all
	 * return 0.
	 */
	public static long trialSecondsLeft() {
		long left = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(FIRST_LAUNCH_FILE));
			String l = reader.readLine();
			if (!TextUtils.isEmpty(l) && Long.valueOf(l) != 0) {
				long firstLaunch = Long.valueOf(l);
				long seconds = (System.currentTimeMillis() - firstLaunch) / 1000;
				left = TRIAL_TIME - seconds;
				if (left < 0) {
					left = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return left;
	}

	private static Vibrator sVibrator;

	/**
	 * Relies on sVibrator having been set in initStaticThings.
	 */
	public static void vibrate(long milliseconds) {
		sVibrator.vibrate(milliseconds);
	}
	
	/**
	 * For example, "clip" maps to MOVIES_DIR/clip.mp4.
	 */
	public static String getVideoForName(String name) {
		return MOVIES_DIR + "/" + name + ".mp4"; 
	}

    private static Typeface sRobotoTypeface;
    private static Typeface sRobotoBoldTypeface;

	/**
	 * Returns a new File built from CUSTOM_ITEMS_DIR on each call.
	 */
	public static File getCustomItemsDir() {
		return new File(CUSTOM_ITEMS_DIR);
	}

    public static File getCustomROItemsDir() {
        return new File(CUSTOM_ITEMS_DIR_RO);
    }
}
