/*
 * Abstract base activity for previewing the scene manager's current scene through an injected
 * PreviewWidget. setHandler and preparePreview forward to the widget. If there is no current
 * scene, the activity finishes, but onCreate still returns normally.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.os.Handler;

import com.google.inject.Inject;
import com.lansatro.commons.utils.ScrProps;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.PreviewWidget;

public abstract class Preview extends RoboFragmentActivity {
	
   @InjectView(R.id.scene_preview) protected PreviewWidget mPreviewWidget;
   @Inject protected SceneManager mSceneManager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
        super.onCreate(savedInstanceState);
        ScrProps.initialize(getApplicationContext());
        
        final Scene scene = mSceneManager.getCurrentScene();
        	
        // finish does not end onCreate, so a subclass continues after super.onCreate unless it
        // checks isFinishing.
        if (scene == null) {
        	finish();
        }
	}
	
	public void setHandler(Handler h) {
		mPreviewWidget.setHandler(h);
	}
	
	/**
	 * The empty body skips super, so no view state is saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	public Scene preparePreview(Scene scene) {
		return mPreviewWidget.preparePreview(scene);
	}

}
