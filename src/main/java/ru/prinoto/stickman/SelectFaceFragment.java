/*
 * Dialog that replaces a unit's face with a cropped picture from the albums or the camera, offers
 * predefined faces, or resets the face. init must run before the view is created, because
 * onViewCreated reads the unit name it sets. A crop runs through startActivityForResult, and its
 * result file is decoded in onActivityResult and passed to setFace. setFace applies it to the
 * current frame, to the frames from the current one on, or to all frames, according to the radio
 * buttons. It then refreshes MainActivity and closes the dialog.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.lansatro.commons.utils.Analytics;

import ru.prinoto.stickman.units.Face;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

public class SelectFaceFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * The request codes follow each other: 20001, 20002 and 20003.
	 */
	public static int PICK_IMG = 20001;
	public static int CROP_FACE = PICK_IMG + 1;
	public static int CAMERA_PIC_REQUEST = CROP_FACE + 1;
	
	private Scene mScene;
	private String mUnitname;
	
	private Unit mActiveUnit;
	
	private Uri mImageUri;
	
	private Button mOpenAlbums, mReset, mCam, mPredFaces;
	private RadioButton mPutOnAllFrames, mPutOnNextFrames, mPutOnThisFrame;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_lay_face2, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mOpenAlbums = (Button) view.findViewById(R.id.face_method_albums);
		mReset = (Button) view.findViewById(R.id.reset_face);
		mCam = (Button) view.findViewById(R.id.cam_face);
		mPredFaces = (Button) view.findViewById(R.id.use_chuck);
		mPutOnAllFrames = (RadioButton) view.findViewById(R.id.put_on_all);
		mPutOnNextFrames = (RadioButton) view.findViewById(R.id.put_on_next);
		mPutOnThisFrame = (RadioButton) view.findViewById(R.id.put_on_this);
		
		mOpenAlbums.setOnClickListener(this);
		mCam.setOnClickListener(this);
		mReset.setOnClickListener(this);
		mPredFaces.setOnClickListener(this);
		
		getDialog().setTitle(R.string.choose_face);
		
		// The predefined faces button is shown only for units of the "newstickman" scene.
		if (!"newstickman".equals(Scene.extractSceneName(mUnitname))) {
		  mPredFaces.setVisibility(View.GONE);
		}
	}
	
	public void init(Scene scene, Unit activeUnit) {
		mScene = scene;
		mActiveUnit = activeUnit;
		if (mActiveUnit != null) {
			mUnitname = mActiveUnit.getName();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.hide_items_btn:
			((MainActivity) getActivity()).hideAllFragments();
			break;
		case R.id.cam_face:
		case R.id.face_method_albums:
			if (mActiveUnit != null) {
				Manifest.Item item = Manifest.getInstance().findByFullName(mActiveUnit.getName());
				// The crop length comes from the unit's manifest item, or is 100 when the manifest
				// has no entry for it. The second argument is true only for the camera button.
				Intent intent = IntentConnections.vectorCrop(
                    item == null ? 100 : item.mFaceLength,
                        view.getId() == R.id.cam_face, StickmanApp.UTIL_DIR);
				startActivityForResult(intent, CROP_FACE);
			}
			break;
		case R.id.reset_face:
			// Drops the scene's assets for this unit, then refreshes the host and closes.
			mScene.resetAssetsForUnit(mUnitname);
			updateActivity();
			dismiss();
			break;
        case R.id.use_chuck:
          // The predefined faces dialog gets this fragment as its host.
          PredefinedFaces def = new PredefinedFaces(getActivity(), Scene.extractSceneName(mUnitname));
          def.mHost = this;
          def.show();
          break;
		default:
			break;
		}
	}
	
	protected void makeFaceOnCurrentFrame(Bitmap bm) {
		if (mUnitname != null) {
			Unit to = mScene.currentFrame().findUnitByExactName(mUnitname);
			if (to != null) {
				applyFaceTo(bm, to);
				to.updateBoundingBox();
			}
		}
	}
	
	protected void makeFaceOnAllFrames(Bitmap bm) {
		if (mUnitname != null) {
			for (Frame frame : mScene.getFrames()) {
				Unit to = frame.findUnitByExactName(mUnitname);
				if (to != null) {
					applyFaceTo(bm, to);
					to.updateBoundingBox();
				}
			}
		}
	}
	
	public void makeFaceOnNextFrames(Bitmap bm) {
        if (mUnitname != null) {
            // Runs from the current index inclusive to the last frame: with 5 frames and current
            // index 2, frames 2, 3 and 4 change.
            for (int i = mScene.getCurrentIndex(); i < mScene.getFramesNumber(); i++) {
                Frame frame = mScene.getFrameByIndex(i);
                Unit to = frame.findUnitByExactName(mUnitname);
                if (to != null) {
                    applyFaceTo(bm, to);
                    to.updateBoundingBox();
                }
            }
        }		
	}
	
	private void applyFaceTo(Bitmap bm, Unit unit) {
		if (unit != null) {
			Matrix mx = new Matrix();
			// The picture is turned 90 degrees before it is stored.
			mx.setRotate(90);

			Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
			
		    // Every call adds a new Face to the scene, so applying to n frames adds n faces. The
		    // unit keeps only the face's id.
		    Face face = mScene.addFace(rotated);
		    unit.mFaceId = face.mId;
		}
	}
	
	private void updateActivity() {
		MainActivity hostAct = (MainActivity) getActivity();
		hostAct.updateWidgets();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, PICK_IMG results and results that arrive with no unit chosen are
		// ignored.
		if ((resultCode == Activity.RESULT_OK) && (mUnitname != null) && (requestCode != PICK_IMG)) {
			if (requestCode == CROP_FACE) {
				// The crop activity reports the path of its scaled bitmap under "extra_scaled_bm";
				// a file that does not decode changes nothing.
				String bmPath = data.getExtras().getString("extra_scaled_bm");
				Bitmap face = BitmapFactory.decodeFile(bmPath);
				if (face != null) {
					setFace(face);
					
					updateActivity();
				}
			} else if (requestCode == CAMERA_PIC_REQUEST) {
				// A camera result is passed on to FaceCropActivity with height 100, and its output
				// comes back as CROP_FACE.
				Intent intent = new Intent(getActivity(), FaceCropActivity.class);
				intent.setData(mImageUri);
				
				intent.putExtra("unitname", mUnitname);
				intent.putExtra("extra_height", 100);
				
				startActivityForResult(intent, CROP_FACE);
			}
		}
	}
	
	/**
	 * Public, so code outside this dialog can hand in a face; null is ignored.
	 */
	public void setFace(Bitmap face) {
	    if (face != null) {
          // "All frames" wins over "next frames"; the current frame is the fallback when neither
          // is checked.
          if (mPutOnAllFrames.isChecked()) {
            makeFaceOnAllFrames(face);
        } else if (mPutOnNextFrames.isChecked()) {
            makeFaceOnNextFrames(face);
        } else {
            makeFaceOnCurrentFrame(face);
        }
        
        updateActivity();
        
        Analytics.event("face", "custom_set", "");
        
        dismiss();
	    }
	}
}
