/*
 * Loads a source image into mBm, lets the user position and scale it in a BgCropper sized by the w
 * and h extras, and returns the cropped result as a JPEG file path. onCreate picks the loader from
 * the extras. A null mBm closes the activity at once. The seek bar and the cropper's transform
 * listener mirror each other's scale, and mBm is recycled in onDestroy.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.SVGUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.widgets.AbstractCropper;
import ru.prinoto.stickman.widgets.BgCropper;

public class BgCropActivity2 extends RoboActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	private BgCropper mCropper;
	private ImageButton mApply;
	private ImageButton mBack;
	private SeekBar mScale;
	private Bitmap mBm;
	private int mWidth;
	private int mHeight;
	
	public final static String EXTRA_EMBEDDED = "embedded";
	public static final String EXTRA_EXTERNAL = "ext";
	public static final String EXTRA_SVG = "svg";
	public static final String XPAD = "xpad";
	public static final String YPAD = "ypad";
	public static final String LENGTH = "length";
	

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.bg_cropper);
		
		mCropper = (BgCropper) findViewById(R.id.bg_cropper_widget);
		mApply = (ImageButton) findViewById(R.id.bg_apply);		
		mBack = (ImageButton) findViewById(R.id.bg_cancel); 
		mScale = (SeekBar) findViewById(R.id.bg_scale);
		
		mCropper.setBackgroundColor(Color.WHITE);
		
		mApply.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mScale.setOnSeekBarChangeListener(this);
		
		mBack.setVisibility(View.GONE);
		mScale.setVisibility(View.GONE);
		
		Bundle xtrs = getIntent().getExtras();
		int width = xtrs.getInt("w");
		int height = xtrs.getInt("h");
		// Stored before fromAlbums runs, because fromAlbums reads mWidth and mHeight rather than
		// the local values.
		mWidth = width;
		mHeight = height;
		
		if (xtrs.containsKey(EXTRA_EMBEDDED)) {
			String bg = xtrs.getString(EXTRA_EMBEDDED);
			// The embedded value has the form scene:bg. A leading colon selects the common set:
			// for example ":sky" resolves to bg sky under the common scene, rasterized from SVG at
			// the exact scene size.
			Preconditions.checkState(bg.contains(":"));
			if (bg.startsWith(":")) { // from common
				bg = bg.split(":")[1];
				String path = BackgroundData.makePathToOwn("common", bg)+"/bg.svg";
				mBm = getEmbeddedSvgBg(path, width, height);
			} else if (bg.contains(".")) { // external
				String path = BackgroundData.pathToExternalPackZip(bg);
				getExternalPngBg(path, width, height);
			} else { // embedded
				String sceneName = bg.split(":")[0];
				bg = bg.split(":")[1];
				String path = BackgroundData.makePathToOwn(sceneName, bg)+"/bg.png";
				getEmbeddedPngBg(path, width, height);
			}

			if (mBm == null) {
				finish();
				return;
			}
			mCropper.setImageBitmap(mBm);
			mCropper.setData(mBm, width, height);
			
		} else if (xtrs.containsKey(EXTRA_EXTERNAL)) {
			Uri ext = getIntent().getData();
			fromAlbums(ext);
			
			if (mBm == null) {
				finish();
				return;
			}
			
			mCropper.setImageBitmap(mBm);
			mCropper.setData(mBm, width, height);
		}
		
		mCropper.setOnTransformListener(new AbstractCropper.OnTransformListener() {
			
			@Override
			public void onScale(float newScale) {
				// Inverse of the mapping in onProgressChanged, so scale 1.0 gives progress 40. The
				// callback this triggers arrives with fromUser false and is ignored there, so no
				// scale loop forms.
				mScale.setProgress((int)(50 * newScale - 10));
			}
			
			@Override
			public void onRotate(float newRotate) {
				
			}
		});
	}

	
	
	private void getExternalPngBg(String path, int width, int height) {
		try {

			Bitmap source = ZipUtils.getBitmap(path, "bg.png");
			float scaleFactor = 1.0f;
			// The larger of the two axis ratios is how much the image must grow to cover the scene
			// on both axes. For an 800x480 scene and a 640x480 source it is max(1.25, 1.0) = 1.25,
			// so scaleFactor is 1.375 and the result is 880x660, leaving a margin for cropping. A
			// source at least as large as the scene keeps ratio at or below 1 and is used
			// unscaled.
			float ratio = Math.max((float)width / source.getWidth(), (float)height / source.getHeight());
			if (ratio > 1) {
				scaleFactor = ratio * 1.1f;
			}
			if (scaleFactor > 1.05f) {
				mBm = Bitmap.createScaledBitmap(source, 
						(int) (source.getWidth() * scaleFactor), 
						(int) (source.getHeight() * scaleFactor), true);
				// The scaled copy replaces the source, so the source pixels are freed now.
				source.recycle();
			} else {
				mBm = source;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void getEmbeddedPngBg(String path, int width, int height) {
		// Applies the same cover-and-margin scaling as getExternalPngBg to a PNG read from the
		// assets. An exception leaves mBm untouched, and onCreate treats that as a failed load.
		try (InputStream is = getAssets().open(path)) {
			Bitmap source = BitmapFactory.decodeStream(is);
			
			float scaleFactor = 1.0f;
			float ratio = Math.max((float)width / source.getWidth(), (float)height / source.getHeight());
			if (ratio > 1) {
				scaleFactor = ratio * 1.1f;
			}
			if (scaleFactor > 1.05f) {
				mBm = Bitmap.createScaledBitmap(source, 
						(int) (source.getWidth() * scaleFactor), 
						(int) (source.getHeight() * scaleFactor), true);
				source.recycle();
			} else {
				mBm = source;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private Bitmap getEmbeddedSvgBg(String assetPath, int sceneWidth, int sceneHeight) {
		Bitmap bitmap = null;
		try {
			// Any failure is logged and yields null, which onCreate turns into finish.
			bitmap = SVGUtils.rasterSVG(sceneWidth, sceneHeight, assetPath, Color.BLACK, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
		
	}


	
	private void fromAlbums(Uri extUri) { 
		mBm = BitmapUtils.getSafeOptimizedBitmap(this, extUri, mWidth, mHeight, false);
	}

	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.bg_apply) {
			Bitmap cropped = mCropper.crop();
			
			Intent i = new Intent();
			File f = new File(StickmanApp.UTIL_DIR, "~bg.jpg");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				// Quality 100 keeps JPEG loss to a minimum. The finally block closes the stream on
				// both the success and the error path.
				cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (Exception e) {
				e.printStackTrace();
				setResult(Activity.RESULT_CANCELED);
				finish();
				Toast.makeText(this, "Error 42 - cannot make a background", Toast.LENGTH_SHORT).show();
				return;
			} finally {
				IOUtils.closeQuietly(fos);
			}
			
			
			i.putExtra("bm", f.getAbsolutePath());
			setResult(Activity.RESULT_OK, i);
			finish();
			
		} else if (view.getId() == R.id.bg_cancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!fromUser) {
			return;
		}
		
		// Maps progress linearly to scale: progress 0 gives 0.2, 40 gives 1.0 and 90 gives 2.0.
		// Programmatic updates are skipped above.
		float val = (progress + 10) / 50.0f;
		mCropper.scale(val);
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	@Override
	protected void onDestroy() {
		// Recycled before super, so the bitmap shown in the cropper is freed when the activity
		// goes away.
		if (mBm != null) {
			mBm.recycle();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
 
	@Override
	protected void onStop() {
		super.onStop();
	}

}
