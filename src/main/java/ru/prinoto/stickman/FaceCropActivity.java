/*
 * Lets the user fit a picture, given as the intent's data Uri, inside a head mask. On apply, the
 * crop becomes a face in the current scene, linked to the unit named by the "unitname" extra, and
 * it also returns to the caller as the "face" extra with RESULT_OK. The activity finishes at once
 * when there is no current scene, no data Uri or no decodable picture.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.inject.Inject;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.units.Face;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.widgets.AbstractCropper;
import ru.prinoto.stickman.widgets.FaceCropper;

public class FaceCropActivity extends RoboActivity 
	implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    @Inject private SceneManager mSceneManager;
    
    @InjectView(R.id.face_cropper_widget)
    private FaceCropper mCropper;
    
    @InjectView(R.id.crop_face_apply)
    private ImageButton mApply;

    @InjectView(R.id.crop_face_cancel)
    private ImageButton mBack;

    @InjectView(R.id.face_scale)
    private SeekBar mScale;
    
    @InjectView(R.id.face_rotate)
    private SeekBar mRotate;

    
    /**
     * Source picture shown by the cropper; this activity recycles it.
     */
    private Bitmap mBm;
    
    private String mUnitname;
    
    private Scene mScene;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
        setContentView(R.layout.face_cropper);

        mScene = mSceneManager.getCurrentScene();
        if (mScene == null) {
        	finish();
        	return;
        }
        
        
        mCropper.setBackgroundColor(Color.WHITE);
        mApply.setOnClickListener(this);
        mBack.setOnClickListener(this);
        
        mScale.setOnSeekBarChangeListener(this);
        mRotate.setOnSeekBarChangeListener(this);
        
        
        // The bars start hidden but remain wired, so transform callbacks keep their positions in
        // step with the cropper.
        mBack.setVisibility(View.GONE);
        mScale.setVisibility(View.GONE);
        mRotate.setVisibility(View.GONE);
                
        Uri data = getIntent().getData();
        if (data == null) {
        	finish();
        	return;
        }
        
        mUnitname = getIntent().getStringExtra("unitname");
        
        // Both size limits are the screen's smaller dimension from ScrProps.
        mBm = BitmapUtils.getSafeOptimizedBitmap(this, data, ScrProps.minDim(), ScrProps.minDim(), false);
        if (mBm == null) {
        	finish();
        	return;
        }
        	
        mCropper.setImageBitmap(mBm);
        mCropper.setOnTransformListener(new AbstractCropper.OnTransformListener() {
            public void onScale(float newScale) {
                // Inverse of the scale mapping in onProgressChanged: scale 1.0 gives progress 40,
                // and 40 maps back to (40 + 10) / 50 = 1.0.
                mScale.setProgress((int) (50 * newScale - 10));
            }

            public void onRotate(float newRotate) {
                double rads = Math.toRadians(newRotate);
                rads = mCropper.normalizeAngle(rads);
                // Adding 180 keeps angles down to -180 non-negative; for example, -90 degrees sets
                // progress 90. onProgressChanged ignores fromUser, so a value set here is also
                // passed back to the cropper.
                mRotate.setProgress((int) Math.toDegrees(rads) + 180);
            }
        });      
        
        // Scenes named "lansatro.pc" use their own head mask.
        if ("lansatro.pc".equals(Scene.extractSceneName(mUnitname))) {
        	mCropper.setMaskAndTop(BitmapFactory.decodeResource(getResources(), R.drawable.headmask_pc), null);
        } else {
        	mCropper.setMaskAndTop(BitmapFactory.decodeResource(getResources(), R.drawable.headmask), null);
        }
    }
		
	
	
    /**
     * Rotates the image 90 degrees and scales it to 75% before adding it as a face. A unit that
     * the current frame lacks gets no face.
     */
    private void makeFace(Bitmap bm) {        						
		Matrix m = new Matrix();
        m.setRotate(90);
        m.postScale(0.75f, 0.75f);        
    	bm = Bitmap.createBitmap(bm, 0, 0, 
        		bm.getWidth(), bm.getHeight(), m, true);
    	
    	Unit unit = mScene.currentFrame().findUnitByExactName(mUnitname);
    	
    	// The face is added to the scene even when the current frame lacks the unit; only the link
    	// and the bounding-box update need the unit.
    	Face face = mScene.addFace(bm);    	    	    	
    	if (unit != null) {
    		unit.mFaceId = face.mId;
    		unit.calculateBoundingBox();
    	}
    }


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.crop_face_apply:
			Bitmap cropped = mCropper.cropFace();
			makeFace(cropped);
		 	Intent resultIntent = new Intent();
		 	// The result carries the crop as it came from the cropper, since makeFace rotates and
		 	// scales its own copy.
		 	resultIntent.putExtra("face", cropped);
		 	setResult(RESULT_OK, resultIntent);	
		 	// The source bitmap is released once the crop has been taken, with the cropper that
		 	// shows it hidden so no redraw touches it. onDestroy checks for it again.
		 	mCropper.setVisibility(View.GONE);
		 	if (mBm != null) {
		 		mBm.recycle();
		 	}
		 	finish();
			break;
		case R.id.crop_face_cancel: 
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
        if (seekBar.getId() == R.id.face_rotate) {
            // Progress 180 means no rotation, and progress 270 rotates by 90 degrees.
            mCropper.rotate(progress - 180);
        } else {
            // Progress 0 gives scale 0.2, and each further 50 steps add 1.0, so progress 40 is
            // scale 1.0.
            float val = (progress + 10) / 50f;
            mCropper.scale(val);
        }
	}



	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}



	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	protected void onDestroy() {
		if (mBm != null) {
			mBm.recycle();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with endSession in onStop, so each visible period counts as one session.
		Analytics.startSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}
}
