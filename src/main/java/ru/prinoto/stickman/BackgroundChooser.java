/*
 * Lets the user pick a scene background from a grid of thumbnails, a solid colour, or their own
 * picture. Tapping a grid item or confirming a colour stores the choice on the current scene and
 * closes the screen. The own-picture option is hidden for free scenes. When the scene has no
 * purchase record, the option opens the Buy screen instead. Otherwise it runs a chain of activity
 * results, first pick and then crop, which ends with this screen closing.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

import ru.prinoto.stickman.bullying.PurchaseDatabase;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;
import com.lansatro.commons.utils.IOUtils;

/**
 * Displays all the available backgrounds in a grid. Hosts also solid color
 * selection procedure.
 * 
 */
public class BackgroundChooser extends RoboActivity implements View.OnClickListener {

  /**
   * Request codes for the image picker and for BgCropActivity; onActivityResult tells the two
   * steps apart by them.
   */
  public static int PICK_IMG = 1;
  public static int CROP_IMG = 2;

  /**
   * Read once in onCreate; the adapter, the dialog and the click handlers all change this same
   * scene.
   */
  private Scene mCurrentScene;

  @Inject
  private SceneManager mSceneManager;

  @InjectView(R.id.bg_own)
  private Button mOwnCreate;
  @InjectView(R.id.own_bg_lay)
  private LinearLayout mOwnLay;
  @InjectView(R.id.bg_solid_sample)
  private ImageView mSolidSample;
  @InjectView(R.id.bg_color_chooser)
  private Button mSolidSelect;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.bg_chooser);
    setTitle(getString(R.string.choose_bg));

    mCurrentScene = mSceneManager.getCurrentScene();
    if (mCurrentScene == null) {
      // something's gone wrong
      finish();
      return;
    }

    // The sample shows the scene's current solid colour before any change.
    setSample(mCurrentScene.getBg().getSolid());

    // Show backgrounds
    final GridView gridview = (GridView) findViewById(R.id.gridview);
    gridview.setAdapter(new BackgroundsAdapter(this));

    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The item is the background name string from the adapter's list.
        String bg = gridview.getAdapter().getItem(position).toString();
        mCurrentScene.setBackground(new BackgroundData(mCurrentScene, bg));
        finish();
      }
    });

    // Choose solid color
    mSolidSelect.setOnClickListener(this);

    // Choose own bg
    if (mSceneManager.isSceneFree(mCurrentScene.getName())) {
      // Free scenes get no own-background option at all.
      mOwnLay.setVisibility(View.GONE);
      
    } else if (isUnlocked()) {
      mOwnCreate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          makeOwnBg();
        }
      });
      
    } else { // not unlocked
      // Locked look; the button leads to Buy with the scene name instead of to the picker.
      mOwnLay.setBackgroundColor(getResources().getColor(R.color.locked_bg));
      mOwnCreate.setTextColor(getResources().getColor(R.color.locked_fg));
      mOwnCreate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(BackgroundChooser.this, Buy.class);
          i.putExtra("scene", mCurrentScene.getName());
          startActivity(i);
        }
      });
      
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.bg_color_chooser) {
      askSolidColor();
    }
  }

  /**
   * True when the purchase database holds at least one row for this scene; the cursor and database
   * are closed even if the query throws.
   */
  private boolean isUnlocked() {
    PurchaseDatabase db = new PurchaseDatabase(this);
    Cursor cursor = null;
    try {
      cursor = db.querySceneData(mCurrentScene.getName());
      return cursor.moveToFirst();
    } finally {
      if (cursor != null)
        cursor.close();
      db.close();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results are ignored, leaving the chooser open.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == PICK_IMG) {
        Intent i = new Intent(this, BgCropActivity.class);
        // The picked image's URI is passed on as the crop activity's data.
        i.setData(data.getData());
        startActivityForResult(i, CROP_IMG);
      } else if (requestCode == CROP_IMG) {
        // BgCropActivity has already set the scene background, so the chooser just closes.
        finish();
      }
    }

  }

  private void makeOwnBg() {
    Intent i = new Intent(Intent.ACTION_PICK);
    i.setType("image/*");
    startActivityForResult(i, PICK_IMG);
  }

  private void askSolidColor() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    final ColorPicker colorPicker = new ColorPicker(this);
    builder.setView(colorPicker);

    builder.setNeutralButton("Default", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Choosing white in the picker stores the same value as Default.
        mCurrentScene.getBg().setSolid(Color.WHITE);
        setSample(Color.WHITE);
        finish();
      }
    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The colour is stored as a hex string. For example, opaque black becomes "#ff000000".
        mCurrentScene.getBg().setSolid(colorPicker.getColor());
        setSample(colorPicker.getColor());
        finish();
      }
    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

      // Cancel leaves the scene unchanged; the dialog closes and the chooser stays open.
      @Override
      public void onClick(DialogInterface dialog, int which) {

      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  private void setSample(int color) {
    mSolidSample.setImageDrawable(new ColorDrawable(color));
  }
  
  
  /**
   * Adapter that provides the set of backgrounds.
   */
  class BackgroundsAdapter extends BaseAdapter {
    private Context mContext;
    
    private List<String> mBgs;
    
    public BackgroundsAdapter(Context c) {
        mContext = c;
        // Scene-specific backgrounds come first, then common ones are appended to the same list,
        // so grid positions follow that order.
        mBgs = mSceneManager.getSceneBackgrounds(mCurrentScene.getName());
        mBgs.addAll(mSceneManager.getCommonBackgrounds());
   }

   public int getCount() {
       return mBgs.size();
   }

   public Object getItem(int position) {
       return mBgs.get(position);
   }

   public long getItemId(int position) {
       // The position doubles as the id, since the list is never reordered after construction.
       return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {

     LinearLayout thumbLay;
     // Recycled rows are reused as they are; only new rows are inflated.
     if (convertView == null) {
       convertView = LayoutInflater.from(mContext).inflate(R.layout.bg_chooser_elem, null);
       thumbLay = (LinearLayout) convertView;
       
     } else {
       thumbLay = (LinearLayout) convertView;
     }

       String name = getItem(position).toString();

       ImageView imageView = (ImageView) thumbLay.findViewById(R.id.bg_thumb);
       // The thumbnail is decoded on the UI thread each time a row is bound; a failed load gives a
       // null bitmap and an empty image.
       imageView.setImageBitmap(getThumb(name));

       TextView textView = (TextView) thumbLay.findViewById(R.id.bg_thumb_name);
       textView.setText(name);

      return thumbLay;
   }
   
   private Bitmap getThumb(String name) {
     
     // A non-empty scene name means the asset lives under the current scene's BGS folder;
     // otherwise it comes from the shared bgs folder.
     String ownName = Scene.extractOwnName(name);
     String sceneName = Scene.extractSceneName(name);
     
     InputStream is = null;
     Bitmap thumb;
     try {
       if (!TextUtils.isEmpty(sceneName)) {
         is = mContext.getAssets().open("scenes/" + mCurrentScene.getName() + "/BGS/" + ownName +"/thumb.png");
       }
       else {
         is = mContext.getAssets().open("bgs/" + ownName +"/thumb.png");
       }
       thumb = BitmapFactory.decodeStream(is);
     } catch (IOException e) {
         Ln.e(e);
         // A missing asset is logged and yields no thumbnail, so the row still shows its name.
         return null;
     } finally {
       IOUtils.closeQuietly(is);
     }
     return thumb;
   }
  }

}
