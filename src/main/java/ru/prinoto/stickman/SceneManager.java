/*
 * Builds, loads and saves Scene objects and lists the scenes and backgrounds the app can offer.
 * Each scene comes fresh from the injected provider and is then filled by SceneHelper from assets,
 * a saved name or a file path. The scene being edited is kept in mCurrentScene, and doSave writes
 * that one out, so setCurrentScene has to run before any save. The static listing methods read the
 * asset folders, the external packs and the custom background folder, and tag each background as
 * "source:name". autoSave picks an unused name and saves, and getConvertingIntent turns that save
 * into a request for FramesGeneratorService.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.interpolator.IInterpolator;
import ru.prinoto.stickman.share.FramesGeneratorService;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.widgets.StickmanViewUtils;

/**
 * Handles serialization, scenes list maintainance etc
 *
 */
public class SceneManager {

    private StickmanApp mApp;
    
    public static final String ITEMS_DIR = "items";

    public static final String SCENES_DIR = "scenes";
    
    /**
     * Scene that doSave and autoSave write out; it stays null until setCurrentScene is called.
     */
    private Scene mCurrentScene;
    
    private static final String DEFAULT_SCENE = "stickman";

    private Provider<Scene> mSceneProvider;

    private IInterpolator mInterpolator;
    
    @Inject
    SceneManager(StickmanApp app,
            Provider<Scene> sceneProvider) {
        mApp = app;
        mSceneProvider = sceneProvider;
        
        // Registers this instance on the application singleton so static code can reach it, which
        // needs StickmanApp.sInstance to be set before injection builds the manager.
        StickmanApp.sInstance.mSceneManager = this;
    }
    
    public void setCurrentScene(Scene scene) {
        mCurrentScene = scene;
    }
    
    public Scene getCurrentScene() {
        return mCurrentScene;
    }
    
    public Scene createDefaultScene() {
        // A provider scene plus one added frame, so the result has at least the frame that
        // makeEmptyScene alone does not add.
        Scene scene = makeEmptyScene();
        scene.addFrame();
        return scene;
    }
    
    public Scene createScene() {
        return createDefaultScene();
    }
    
    @Inject
    public void setInterpolator(IInterpolator interpolator) {
        mInterpolator = interpolator;
    }

    public IInterpolator getInterpolator() {
        return mInterpolator;
    }
    
    public Scene loadSavedScene(String savedName) {
        Scene scene = mSceneProvider.get();
        SceneHelper.performLoadingFromSaved(scene, savedName);
        return scene;
    }
    
    public Scene loadNewScene(String name) {
        Scene scene = mSceneProvider.get();
        SceneHelper.performLoadingFromAssets(mApp.getAssets(), scene, name);
        return scene;
    }

    /**
     * Unlike the other loaders, any exception from getting or filling the scene is caught and
     * printed and turned into a null result, so callers must check for null.
     */
    public Scene loadFromPath(String path) {
        Scene scene = null;
        try {
          scene = mSceneProvider.get();
          SceneHelper.performLoadingFromPath(scene, path);
        } catch (Exception ex) {
          ex.printStackTrace();
          scene = null;
        }
        return scene;
    }
    
    /**
     * The default scene ships free, so it has no bought extras such as an own background.
     */
    public boolean isSceneFree(String sceneName) {
        return DEFAULT_SCENE.equals(sceneName);
    }

    public Scene makeEmptyScene() {
        return mSceneProvider.get();
    }
    
    public Scene createEmptyScene() {
        return mSceneProvider.get();
    }

    public static List<String> getAvailableScenes() {
        // getNativeScenes builds a new list on each call, so inserting into it leaves later calls
        // untouched. The packs go in at index 2, after "christmas" and "jungle" and before
        // "newstickman".
        List<String> scenes = getNativeScenes();
        scenes.addAll(2, ExternalPack.getPacks());
        
        return scenes;
    }
    
    public static List<String> getNativeScenes() {
        List<String> list = new LinkedList<String>();
        list.add("christmas");
        list.add("jungle");
        list.add("newstickman");
        list.add("puppet");
        list.add(DEFAULT_SCENE);
        
        return list;
    }
	
	public static List<String> getCommonBackgrounds() {
		AssetManager assets = StickmanApp.sInstance.getAssets();
		List<String> list = new LinkedList<String>();
		
		try {
		  for (String s : assets.list("bgs/common")) {
		      list.add("common:" + s);
		  }
		} catch (IOException ex) {
		  ex.printStackTrace();
		}
		
		return list;
	}
	
	public static List<String> getPacksBackgrounds() {
	  List<String> res = new LinkedList<String>();
	  
	  List<String> packs = ExternalPack.getPacks();
	  for (String pack : packs) {
	    res.addAll(ExternalPack.getPackBgs(pack));
	  }
	  
	  return res;
	}
	
	public static List<String> getAllBackgrounds() {
	  List<String> backgrounds = new LinkedList<String>();
	  
	  // The order is pack backgrounds, then common ones, then those of each native scene in
	  // getNativeScenes order, then user-made ones.
	  backgrounds.addAll(getPacksBackgrounds()); // packed scenes
	  backgrounds.addAll(getCommonBackgrounds()); // common backgrounds
	  
	  // native backgrounds
	  List<String> scenes = getNativeScenes();
	  for (String scene : scenes) {
	    backgrounds.addAll(getSceneBackgrounds(scene));
	  }
	  
	  backgrounds.addAll(getUsermadeBackgrounds()); // usermade
	  
	  return backgrounds;
	}
	
	private static List<String> getUsermadeBackgrounds() {
	  List<String> res = new LinkedList<String>();
	  
	  File dir = new File(StickmanApp.CUSTOM_BG_DIR);
	  if (dir.exists()) {
	    // Only .zip archives count. dir.list can still return null on an I/O error, which the next
	    // check handles.
	    String[] children = dir.list(new FilenameFilter() {
        
        @Override
        public boolean accept(File dir, String filename) {
          return filename.endsWith(".zip");
        }
      });
	    if ((children != null) && (children.length > 0)) {
	      for (String child : children) {
	        // The $ anchor strips only a trailing extension, so "beach.zip" becomes
	        // "usermade:beach".
	        res.add("usermade:" + child.replaceAll("\\.zip$", ""));
	      }
	    }
	  }
	  
	  return res;
	}
	
    public static List<String> getSceneBackgrounds(String sceneName) {
		List<String> list = new LinkedList<String>();
		// External scenes take their backgrounds from their pack instead of from the assets.
		if (Scene.isSceneExternal(sceneName)) {
		  return ExternalPack.getPackBgs(sceneName);
		} else {
		  AssetManager assets = StickmanApp.sInstance.getAssets();
		  try {
		    boolean hasBgs = false;
		    for (String scene : assets.list("bgs")) {
		      if (sceneName.equals(scene)) {
		        hasBgs = true;
		        break;
		      }
		    }
            if (hasBgs) {
              for (String s : assets.list("bgs/" + sceneName)) {
                list.add(sceneName + ":" + s);
              }
            }
          } catch (IOException ex) {
            ex.printStackTrace();
          }
		  
		  return list;
		}
	}
	
	public Bitmap getSceneThumb(String name, boolean medium) {
		Bitmap bm = null;
		try {
		  // A name with a dot is read as an external pack, whose thumb is a file on disk. A plain
		  // name is a built-in scene, read from its hdpi asset.
		  if (name.contains(".")) {
		    String path = ExternalPack.getPath(name, ExternalPack.ASSET.THUMB);
		    bm = BitmapFactory.decodeFile(path);
		  } else {
		    InputStream is = mApp.getAssets().open("scenes/" + name + "/thumb_hdpi.png");
            bm = BitmapFactory.decodeStream(is);
            IOUtils.closeQuietly(is);
		  }
		  // A missing or undecodable thumb gives no picture.
		  if (bm == null) {
		    return null;
		  }
		  // The height is set to the scaled 200 (100 when medium), and the width keeps the aspect
		  // ratio. For a 300x200 thumb the factor is 1.5, so a target height of 200 gives a width
		  // of 300.
		  float factor = (float) bm.getWidth() / (float) bm.getHeight();
		  int dimen = (int) ScrProps.scale((medium ? 0.5f : 1f) * 200);
		  int w = (int) ((float) dimen * factor);
		  bm = Bitmap.createScaledBitmap(bm, w, dimen, true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bm;
	}

	/**
     * 
     * @return (name, path)
     */
    public Pair<String, String> autoSave() {
        Context ctx = StickmanApp.sInstance;

        String saveName;

        File testFile;

        // The suffix is the current time in milliseconds mod 1000, so it runs from 0 to 999. The
        // loop keeps drawing names until none matches an existing archive, so an autosave never
        // overwrites an earlier save. Spaces become underscores here, as in doSave, so the name
        // tested, returned and used for the video file is the archive's own.
        do {
            saveName = FileUtils.cleanFilename(generateSaveName()).replace(' ', '_');
            testFile = new File(StickmanApp.getSaveArchiveName(saveName));
        } while (testFile.exists());

        Pair<String, String> result = null;
        try {
            String path = doSave(saveName, null);
            Toast.makeText(ctx, StickmanApp.sInstance.getString(R.string.autosaved_as) + " " + saveName, Toast.LENGTH_LONG).show();
            result = new Pair<String, String>(saveName, path);
        } catch (Exception e) {
            Toast.makeText(ctx, StickmanApp.sInstance.getString(R.string.error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        return result;
    }

	public String doSave(String fname, StickmanView optionalStickmanView) throws Exception {
		Bitmap thumb, thumbBig;

		// Without a view, the thumbs are blank RGB_565 bitmaps of 80x80 and 100x150. With a view,
		// they are rendered from it, the big one at the saved_scene_thumb dimensions.
		if (optionalStickmanView == null) {
			thumb = Bitmap.createBitmap(80, 80, Bitmap.Config.RGB_565);
			thumbBig = Bitmap.createBitmap(100, 150, Bitmap.Config.RGB_565);
		} else {
			thumb = StickmanViewUtils.makeThumb(optionalStickmanView, 80);
			int tw = (int) optionalStickmanView.getResources().getDimension(R.dimen.saved_scene_thumb_width);
			int th = (int) optionalStickmanView.getResources().getDimension(R.dimen.saved_scene_thumb_height);
			thumbBig = StickmanViewUtils.makeBigIcon(optionalStickmanView, tw, th);
		}

		// Spaces become underscores, so "My cartoon 42" is stored as "My_cartoon_42". The returned
		// path comes from SceneHelper.performSave.
		return SceneHelper.performSave(fname.replace(' ', '_'), thumb, thumbBig, mCurrentScene);
	}

    public String generateSaveName() {
        // Appends the last three digits of the clock in milliseconds: a time ending in ...1234567
        // gives "<my_cartoon> 567".
        return StickmanApp.sInstance.getString(R.string.my_cartoon) + " " + (System.currentTimeMillis() % 1000);
    }
    
    public Intent getConvertingIntent() {
        // Autosaves first, and returns null if that save failed. Otherwise the saved name and path
        // go to FramesGeneratorService as the "name" and "path" extras.
        Pair<String, String> res = autoSave();
        if (res == null) {
            return null;
        } else {
            Intent intent = new Intent(StickmanApp.sInstance, FramesGeneratorService.class);
            intent.putExtra("path", res.second);
            intent.putExtra("name", res.first);
            Bundle bundle = new Bundle();
            // The share bundle sets the destination key to "sdcard", passed under "share_data".
            bundle.putString("com.lansatro.rigid.share.yt.destination", "sdcard");
            intent.putExtra("share_data", bundle);
            return intent;
        }
    }
}
