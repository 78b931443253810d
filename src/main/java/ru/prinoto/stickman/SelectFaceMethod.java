/*
 * Lets the user choose where the face of one named unit in the current scene comes from: a gallery
 * image, a camera shot, an avatar from FbAuthActivity, the bundled chuck.png, or a reset. Gallery,
 * camera and avatar images go on to FaceCropActivity with the same "unitname" extra, and a
 * successful crop closes this screen. When the scene is locked, those three sources open Buy
 * instead, while reset and the bundled image still work.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

import ru.prinoto.stickman.units.Face;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.DbUtils;
import com.lansatro.commons.utils.IOUtils;

public class SelectFaceMethod extends RoboActivity implements View.OnClickListener {

	public static int PICK_IMG = 1;
	public static int CROP_FACE = 2;
	public static int CAMERA_PIC_REQUEST = 3;
	public static int AVATAR_FB_REQUEST = 4;
	
	@InjectView(R.id.face_method_albums) private Button mOpenAlbums;
	
	@InjectView(R.id.cam_face) private Button mCam;
	@InjectView(R.id.fb_face) private Button mFb;
	@InjectView(R.id.reset_face) private Button mReset;
	@InjectView(R.id.use_chuck) private ImageButton mChuck;
	
	/**
	 * Unit name from the "unitname" extra, passed on to the crop screen and used to find the unit
	 * in the current frame.
	 */
	private String mUnitname;
	private Scene mScene;
	@Inject private SceneManager mSceneManager;
	/**
	 * Set when the camera is launched and read back in onActivityResult, since the camera branch
	 * passes this URI to the crop screen instead of reading the result intent.
	 */
	private Uri mImageUri;
	private Bitmap mChuckBm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_face_method);
		setTitle(R.string.choose_face);
		
		// With no current scene there is nothing to edit, so the activity closes before any
		// listener is wired.
		mScene = mSceneManager.getCurrentScene();
		if (mScene == null) {
			finish();
			return;
		}
		
		if (DbUtils.isUnlocked(this, mScene.getName())){
			mOpenAlbums.setOnClickListener(this);
			mCam.setOnClickListener(this);
			mFb.setOnClickListener(this);
		} else {
			// Locked scene: every face source leads to the purchase screen
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(SelectFaceMethod.this, Buy.class);
					i.putExtra("scene", mScene.getName());
					startActivity(i);
				}
			};
			
			mOpenAlbums.setOnClickListener(listener);
			mCam.setOnClickListener(listener);
			mFb.setOnClickListener(listener);
			mOpenAlbums.setTextColor(getResources().getColor(R.color.locked_fg));
			mCam.setTextColor(getResources().getColor(R.color.locked_fg));
			mFb.setTextColor(getResources().getColor(R.color.locked_fg));
		}
		
		// Reset and the bundled image are wired outside the lock check, so they work for locked
		// scenes too.
		mReset.setOnClickListener(this);
		mChuck.setOnClickListener(this);
		
		mUnitname = getIntent().getStringExtra("unitname");
		// If the asset cannot be opened, the error is logged, mChuckBm stays null and the button
		// gets no image.
		try {
			InputStream is = getAssets().open("faces/" + "chuck.png");
			mChuckBm = BitmapFactory.decodeStream(is);
			IOUtils.closeQuietly(is);
		} catch (IOException e) {
			Ln.e(e);
		}
		mChuck.setImageBitmap(mChuckBm);
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.cam_face:
			String fileName = "at.jpg";
			ContentValues values = new ContentValues();
			values.put(Media.TITLE, fileName);
			values.put(Media.DESCRIPTION,"Image capture by camera");
			// The MediaStore row is created first so the camera writes its picture to a URI this
			// activity already knows.
			mImageUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, CAMERA_PIC_REQUEST);
			break;
		case R.id.face_method_albums:
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("image/*");
			startActivityForResult(i, PICK_IMG);
			break;
		case R.id.fb_face:
			Intent fbIntent = new Intent(this, FbAuthActivity.class);
			fbIntent.putExtra(FbAuthActivity.EXTRA_FRIENDS, "true");
			startActivityForResult(fbIntent, AVATAR_FB_REQUEST);
			break;
		case R.id.reset_face:
			// Closes without starting any other screen, leaving the unit with its scene's default
			// assets.
			mScene.resetAssetsForUnit(mUnitname);
			finish();
			break;
		case R.id.use_chuck:
			makeFace(mChuckBm);
			finish();
			break;
		}
	}

	/** Rotates and scales the bitmap, then adds it as the face of the current unit */
	private void makeFace(Bitmap bm) {
		// Rotating by 90 degrees and then scaling by 0.75 turns a 200x100 bitmap into a 75x150
		// one.
		Matrix m = new Matrix();
		m.setRotate(90);
		m.postScale(0.75f, 0.75f);
		Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		// The face is registered with the scene and its id is stored on the unit found by exact
		// name in the current frame.
		Unit unit = mScene.currentFrame().findUnitByExactName(mUnitname);
		Face face = mScene.addFace(bitmap);
		unit.mFaceId = face.mId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so a cancelled pick or crop leaves this screen
		// open for another choice.
		if (resultCode == Activity.RESULT_OK){
			// Gallery and avatar results carry their image URI in the returned intent.
			if (requestCode == PICK_IMG || requestCode == AVATAR_FB_REQUEST){
				final Intent i = new Intent(SelectFaceMethod.this, FaceCropActivity.class);
				i.setData(data.getData());
				i.putExtra("unitname", mUnitname);
				startActivityForResult(i, CROP_FACE);
			} else if (requestCode == CROP_FACE){
				finish();
			} else if (requestCode == CAMERA_PIC_REQUEST){
				Intent i = new Intent(SelectFaceMethod.this, FaceCropActivity.class);
				i.setData(mImageUri);
				i.putExtra("unitname", mUnitname);
				startActivityForResult(i, CROP_FACE);
			}
		}
	}

}
