/*
 * Lets the user pick a photo from the gallery or camera, place it under an editable Bezier
 * outline, and cut out the enclosed area as a bitmap with a transparent surround. onCreate
 * installs a fresh command manager, and both onCreate and onStart commit a single oval Bezier
 * command that the Bezier tool edits. onActivityResult loads the chosen image into the picture
 * mover view. The apply button renders that view into a bitmap the size of the curve's bounding
 * box, erases pixels outside the path, and then either passes the result through AppStatic to
 * CroppedSetupActivity or writes a scaled PNG into the caller's directory.
 */
package ru.prinoto.stickman.editor2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.widget2.DemoBezier;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;

public class VectorCropActivity extends Activity {

	/**
	 * Result extra key holding the saved PNG's path, set only on the fixed-height path.
	 */
	public static final String EXTRA_SCALED_BM = "extra_scaled_bm";
	public static final String EXTRA_TARGET_DIR = "extra_target_dir";
	/**
	 * Target height in pixels; the default 0 means no scaling, and the crop is handed to
	 * CroppedSetupActivity instead of being returned to the caller.
	 */
	public static final String EXTRA_FIXED_HEIGHT = "extra_height";
	/**
	 * When true, both the tutorial's okay button and the non-tutorial start open the camera
	 * instead of the gallery.
	 */
	public static final String EXTRA_FROM_CAMERA = "extra_from_camera";

	private final static int PICKIMG_REQUEST = 101;
	private final static int REQUEST_IMAGE_CAPTURE = 102;
	
	private DrawingSurface mVectorSurface;

	public PictureMoverView mPictureMovingView;

	private LinearLayout mMethodCont;
	
	private ImageButton mApply;
	private DemoBezier mDemoBezier;

	/**
	 * Absolute path of the temp file given to the camera app; a capture result is ignored while
	 * this is still null.
	 */
	private String mCurrentPhotoPath;

	private int mFixedHeight;

	/**
	 * Passed unchanged to CroppedSetupActivity when present.
	 */
	private Bundle mEdgeBundle;
	private boolean mFromCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrProps.initialize(this);
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.cut_item_vector);
		
		mFixedHeight = getIntent().getIntExtra(EXTRA_FIXED_HEIGHT, 0);
		mFromCamera = getIntent().getBooleanExtra(EXTRA_FROM_CAMERA, false);
		
		mVectorSurface = (DrawingSurface) findViewById(R.id.surface);
		// The surface is fixed in place and single-touch, so touches edit curve points rather than
		// pan the canvas.
		mVectorSurface.mMovingCanvas = false;
		mVectorSurface.mNoMultitouch = true;
		
		//create a new singleton for commands
		CommandManagerImplementation.sInstance = new CommandManagerImplementation();

		initialiseNewBitmaps();
		resetVectorCommand();
		
		mMethodCont = (LinearLayout) findViewById(R.id.cut_methods);
		mApply = (ImageButton) findViewById(R.id.apply);
		Button pickCameraButton = (Button) findViewById(R.id.pick_camera);
		Button pickAlbumsButton = (Button) findViewById(R.id.pick_albums);
		
		mDemoBezier = (DemoBezier) findViewById(R.id.demo_bezier);
		mPictureMovingView = (PictureMoverView) findViewById(R.id.picture_moving);
		mVectorSurface.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		pickAlbumsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromAlbums();
			}
		});
		
		pickCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromCamera();
			}
		});
		
		mDemoBezier.mOkay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFromCamera) {
					pickFromCamera();
				}
				else {
					pickFromAlbums();	
				}
				
			}
		});

		mApply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final BezierCommand comm = ToolsManager.getCurrentTool().mCommand;

				// Fewer than three points cannot enclose an area, so the user is asked to add
				// points instead of cropping.
				if (comm.mCurve.mPoints.size() < 3) {
					Toast.makeText(VectorCropActivity.this, R.string.add_more_points, Toast.LENGTH_SHORT).show();
				}
				else {

					Analytics.event("fingerpaint", "vector_points", "" + comm.mCurve.mPoints.size());

					Bitmap result = doCrop();
					if (result != null) {

						// With no fixed height, the bitmap goes through the static
						// AppStatic.sResult rather than inside the intent.
						if (mFixedHeight == 0) {
							AppStatic.sResult = result;
							final Intent i = new Intent(VectorCropActivity.this, CroppedSetupActivity.class);
							if (mEdgeBundle != null) {
								i.putExtra(FingerPaint.EXTRA_EDGE_BUNDLE, mEdgeBundle);
							}
							startActivity(i);
						}
						else {
							// Without a target directory there is nowhere to write, so the caller
							// gets RESULT_CANCELED.
							if (!getIntent().hasExtra(EXTRA_TARGET_DIR)) {
								setResult(RESULT_CANCELED);
								finish();
								return;
							}

							final String path = getIntent().getStringExtra(EXTRA_TARGET_DIR) + "/" + "face.png";
							// Width follows the crop's aspect ratio; for example, a 300x200 crop
							// with fixed height 100 gives ratio 1.5 and a 150x100 image.
							float ratio = result.getWidth() / (float) result.getHeight();
							Bitmap scaled = Bitmap.createScaledBitmap(result, (int)(mFixedHeight * ratio), mFixedHeight, true);
							// If the write fails, no result is set, but finish below still runs.
							try (FileOutputStream out = new FileOutputStream(path)) {
								scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
								final Intent data = new Intent();
								data.putExtra(EXTRA_SCALED_BM, path);
								setResult(RESULT_OK, data);
							} catch (IOException e) {
								e.printStackTrace();					
							}
						}
						finish();
					}
				}
			}
		});

		mEdgeBundle = getIntent().getBundleExtra(FingerPaint.EXTRA_EDGE_BUNDLE);
		// The tutorial shows only once because reset marks the preference cancelled; later
		// launches go straight to the picker.
		reset(!PrefUtils.isCancelled("fingerpaint.vectorcrop"));
		mDemoBezier.setVisibility(View.VISIBLE);
	}

	/**
	 * In tutorial mode apply stays hidden until an image arrives in onActivityResult.
	 */
	private void reset(boolean tutorial) {
		if (tutorial) {
			showCropper();
			mApply.setVisibility(View.GONE);
			PrefUtils.cancel("fingerpaint.vectorcrop");
		}
		else {
			showCropper();
			if (mFromCamera) {
				pickFromCamera();
			}
			else {
				pickFromAlbums();
			}
		}
	}

	private void showCropper() {
		mVectorSurface.setVisibility(View.VISIBLE);
		mMethodCont.setVisibility(View.GONE);
		mApply.setVisibility(View.VISIBLE);		
	}

	private void showMethods() {
		mVectorSurface.setVisibility(View.GONE);
		mVectorSurface.setImageBitmap(null);
		mMethodCont.setVisibility(View.VISIBLE);
		mApply.setVisibility(View.GONE);
	}

	/**
	 * If no app handles the pick intent, the activity finishes.
	 */
	private void pickFromAlbums() {
		try {
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("image/*");
			startActivityForResult(i, PICKIMG_REQUEST);
		}
		catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			finish();
		}
	}

	/**
	 * If no camera app exists or the temp file cannot be created, nothing starts and the screen
	 * stays as it is.
	 */
	private void pickFromCamera() {		
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));

				startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			}
		}		
	}

	private File createImageFile() throws IOException { 
		// createTempFile adds its own random part after this timestamped prefix, so captures made
		// in the same second do not collide.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(AppStatic.UTIL_DIR);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
				);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Clears the command stack, selects the Bezier tool and commits one oval command; the apply
	 * listener and doCrop later read it back through ToolsManager.getCurrentTool().
	 */
	private void resetVectorCommand() {
		CommandManagerImplementation.sInstance.clear();

		//put BEZIER tool and a command on the stack
		ToolsManager.setTool(ToolsManager.TOOL.BEZIER);

		float width = ScrProps.screenWidth / 4;
		// On a 1080x1920 screen, height is 480 and top is 720, and the oval is anchored at x 540.
		float height = ScrProps.screenHeight / 4;
		float left = (ScrProps.screenWidth - width) / 2;
		float top = (ScrProps.screenHeight - height) / 2;

		final BezierCommand command = new BezierCommand(
				BezierCurve.makeOval(ScrProps.screenWidth / 2, top, height));
		CommandManagerImplementation.sInstance.commitCommand(command);
		ToolsManager.getCurrentTool().startEditCommand(command);
	}

	/**
	 * Two blank screen-size ARGB bitmaps, the second a mutable copy, become the surface's backing
	 * bitmaps.
	 */
	protected void initialiseNewBitmaps() {
		Bitmap primaryBm = Bitmap.createBitmap(ScrProps.screenWidth,
				ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
		Bitmap secondaryBm = primaryBm.copy(Bitmap.Config.ARGB_8888, true);
		mVectorSurface.resetBitmaps(primaryBm, secondaryBm);
	}


	/**
	 * The picture view's onDraw is called directly to paint into an offscreen canvas, hence the
	 * lint suppression.
	 */
	@SuppressLint("WrongCall")
	private Bitmap doCrop() {
		Bitmap result = null;
		BezierCommand comm = ToolsManager.getCurrentTool().mCommand;
		// A trivial command yields null, and the apply listener then does nothing.
		if (!comm.isTrivial()) {
			BoundingBox bb = comm.mCurve.getBb();
			RectF bbRect = bb.update();
			// The output is exactly the bounding box size. Path and picture are shifted by the
			// box's top-left corner; with the box at left 200 and top 300, a curve point at
			// (250,350) lands at (50,50).
			result = Bitmap.createBitmap(bb.getWidth(), bb.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			// The offscreen layer makes the CLEAR pass erase only the crop's own pixels before
			// restoreToCount composites it back.
			int saveCount = canvas.saveLayer(0, 0, result.getWidth(), result.getHeight(), null, Canvas.ALL_SAVE_FLAG);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			Path path = new Path(comm.mCurve.getPath());
			Matrix matrix = new Matrix();
			matrix.setTranslate(-bbRect.left, -bbRect.top);
			path.transform(matrix);
			// This changes the picture view's own matrix so that its drawing lines up with the
			// shifted path.
			mPictureMovingView.mMatrix.postTranslate(-bbRect.left, -bbRect.top);

			mPictureMovingView.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			// clear everything outside the curve
			path.setFillType(Path.FillType.INVERSE_WINDING);

			canvas.drawPath(path, paint);
			paint.setXfermode(null);

			canvas.restoreToCount(saveCount);
			mVectorSurface.mAdditMat = null;

			// With winding fill restored, the stored border describes the inside of the curve, in
			// the result bitmap's coordinates.
			path.setFillType(Path.FillType.WINDING);
			AppStatic.sResultBorder = new Path(path);

		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppStatic.sResult = null;
		AppStatic.sResultBorder = null;
		resetVectorCommand();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelling either picker ends the activity.
		if (resultCode == RESULT_OK) {
			if (requestCode == PICKIMG_REQUEST) {
				Uri ext = data.getData();
				Bitmap bm = BitmapUtils.getSafeOptimizedBitmap(this, ext, ScrProps.screenWidth, ScrProps.screenHeight, true);
				mPictureMovingView.setImageBitmap(bm);
			}
			else if (requestCode == REQUEST_IMAGE_CAPTURE) {
				if (mCurrentPhotoPath == null) {
					return;
				}
				Bitmap bm = BitmapUtils.getSafeOptimizedBitmap(this, Uri.fromFile(new File(mCurrentPhotoPath)), ScrProps.screenWidth, ScrProps.screenHeight, false);
				mPictureMovingView.setImageBitmap(bm);
			}
			// Shows the cropper, as showCropper does, and also hides the demo overlay now that an
			// image is loaded.
			mVectorSurface.setVisibility(View.VISIBLE);
			mMethodCont.setVisibility(View.GONE);
			mApply.setVisibility(View.VISIBLE);		
			mDemoBezier.setVisibility(View.GONE);
		}
		else {
			finish();
		}

	}
}
