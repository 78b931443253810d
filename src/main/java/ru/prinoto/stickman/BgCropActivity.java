/*
 * Loads a picked image, lets the user crop it with the current scene's width and height, and on
 * apply saves the crop as the scene's background. It closes early without setting a result when
 * there is no current scene, no image URI, or the image cannot be loaded. BackgroundChooser only
 * acts on the RESULT_OK set after apply.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.google.inject.Inject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.BgCropper;

public class BgCropActivity extends RoboActivity implements View.OnClickListener {

  @Inject
  private SceneManager mSceneManager;
  private Scene mScene;

  private Bitmap mBm;

  @InjectView(R.id.cancel_custom_bg)
  private ImageButton mCancel;
  @InjectView(R.id.apply_custom_bg)
  private ImageButton mApply;
  @InjectView(R.id.cropper)
  private BgCropper mCropper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.custom_bg);

    mScene = mSceneManager.getCurrentScene();
    if (mScene == null) {
      // something's gone wrong
      finish();
      return;
    }
    
    Uri uri = getIntent().getData();
    if (uri == null) {
      finish();
      return;
    }

    // Any load failure, including a null bitmap, closes the screen.
    try {
      mBm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
      if (mBm == null)
        throw new Exception("bm is null");
    } catch (Exception e) {
      Ln.e(e);
      finish();
      return;
    }

    mApply.setOnClickListener(this);
    mCancel.setOnClickListener(this);

    // The cropper gets the scene's width and height along with the image.
    mCropper.setData(mBm, mScene.mSize.w, mScene.mSize.h);
  }

  @Override
  public void onClick(View view) {

    switch (view.getId()) {
    case R.id.cancel_custom_bg:
      setResult(Activity.RESULT_CANCELED);
      finish();
      break;

    case R.id.apply_custom_bg:
      // The cropped bitmap is packed as JPEG under a name taken from the current time in
      // milliseconds.
      mScene.setBackground(new BackgroundData(mScene, BackgroundUtils.wrapBitmapIntoArchive(mCropper.crop(), "" + System.currentTimeMillis(), false, Bitmap.CompressFormat.JPEG)));
      // RESULT_OK makes BackgroundChooser close as well.
      setResult(Activity.RESULT_OK);
      finish();
      break;
    }
  }

}
