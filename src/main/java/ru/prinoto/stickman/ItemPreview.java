/*
 * Opens a one-frame empty scene and places a single item at the screen centre, either looked up by
 * name or read from a file path. For a path, the file is first copied into the custom items
 * directory and then loaded by its name. If the extras name neither source, or the copy fails, the
 * activity closes.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.IOException;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.widgets.StickmanView;

public class ItemPreview extends RoboActivity  {

	@Inject
	private SceneManager mSceneManager;
	
	private StickmanView mStickmanView;
	
	public static final String ITEM_EXTRA = "item";
	public static final String ITEM_EXTRA_PATH = "path";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIUtils.basicWindowSetup(this);
		
		mStickmanView = new StickmanView(this);
		// The preview flag is set before a scene is attached to the view.
		mStickmanView.mIsItemPreview = true;
		
		// One frame is added and selected so that currentFrame is valid for addUnitOnFrame below.
		Scene scene = mSceneManager.makeEmptyScene();
		scene.addFrame();
		scene.setFrame(0);
		mStickmanView.setScene(scene);
		
		setContentView(mStickmanView);

		Manifest.Item item = null;
		
		Bundle extras = getIntent().getExtras();
		// The name extra is checked first; the path extra is used only when no name is given.
		if (extras.containsKey(ITEM_EXTRA)) {
			String itemName = extras.getString(ITEM_EXTRA);
			item = Manifest.getInstance().makeCustomItemByName(itemName);
		} else if (extras.containsKey(ITEM_EXTRA_PATH)) {
			String path = extras.getString(ITEM_EXTRA_PATH);
			try {
				String name = processItem(path);
				item = Manifest.getInstance().makeCustomItemByName(name);
			} catch (IOException e) {
				e.printStackTrace();
				finish();
				return;
			}
		} else {
			Log.e("stickman.ItemPreview", "no item");
			finish();
			return;
		}
		
		// If the lookup returns null, the preview shows an empty scene.
		if (item != null) {
			float[] center = screenCenter();
			scene.addUnitOnFrame(item, new UPoint(center[0], center[1]), scene.currentFrame());
		}
	}
	
	/**
	 * Copy item to custom dir
	 */
	private String processItem(String path) throws IOException {
		// Copies the file to "<name>.ati" in the custom items directory and then deletes the
		// source. When the source already is that file, nothing is copied or deleted. Returns the
		// name for lookup.
		String realname = CustomUnitIO.getName(path);
		File dest = new File(StickmanApp.getCustomItemsDir(), realname + ".ati");
		File src = new File(path);
		if (!dest.getAbsolutePath().equals(src.getAbsolutePath())) {
			FileUtils.copyFile(src, dest, true);
			src.delete();
		}
		return realname;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mStickmanView.invalidate();
	}

	/**
	 * Screen center is taken as the insertion place
	 */
	private static float[] screenCenter() {
		// Half the default scene size divided by the screen multiplier; for example, a width of
		// 800 with a multiplier of 2 gives x = 200.
		SceneSize size = SceneSize.getDefault();
		return new float[] {
				size.w / (ScrProps.getMultiplier() * 2),
				size.h / (ScrProps.getMultiplier() * 2)
		};
	}
	
}
