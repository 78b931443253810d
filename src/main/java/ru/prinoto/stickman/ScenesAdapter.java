/*
 * Lists saved cartoons: the .ats archives in the saved folder, each shown with its thumbnail, name
 * and last-modified date. refreshFiles rereads the folder into mFiles. setItem can overwrite an
 * entry, and an empty entry is drawn as a deleted row. Thumbnails come from each archive's
 * thumb.png and are cached by save name through soft references, so the garbage collector may drop
 * them and they are reread when next shown.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class ScenesAdapter extends BaseAdapter {

	private String[] mFiles;

	private Map<String, SoftReference<Bitmap>> mCachedBitmaps = new HashMap<String, SoftReference<Bitmap>>();

	private Context mCtx;

	public ScenesAdapter(Context ctx) {
		this.mCtx = ctx;
		refreshFiles();
	}

	void refreshFiles() {
		File dir = new File(StickmanApp.SAVED_DIR);
		mFiles = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Files whose names start with "~" are skipped along with anything that is not
				// .ats.
				return (filename.endsWith(".ats") && !filename.startsWith("~"));
			}
		});
		// dir.list gives null when the folder is missing or unreadable; using an empty array
		// instead keeps getCount at zero.
		if (mFiles == null) {
			mFiles = new String[] {};
		}
	}

	public int getCount() {
		return mFiles.length;
	}

	public Object getItem(int position) {
		return mFiles[position];
	}

	public void setItem(int position, String value) {
		mFiles[position] = value;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
	  // A null or empty name gives type -1, which getView draws with the deleted layout instead of
	  // a saved row.
	  return (TextUtils.isEmpty(mFiles[position])) ? -1 : 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	  View v;
	  
	  if (getItemViewType(position) == -1) {
	    v = LayoutInflater.from(mCtx).inflate(R.layout.deleted, null);
	  } else {
  		
          String archiveName = getItem(position).toString();
        String saveName;
        // An absolute path is used as the save name unchanged; other names go through
        // SavedChooser.extractArchiveName.
        if (archiveName.startsWith("/")) {
          saveName = archiveName;
        } else {
          saveName = SavedChooser.extractArchiveName(archiveName);
        }
  		if (convertView != null) {
  			v = convertView;
  		} else {
  			v = LayoutInflater.from(mCtx).inflate(R.layout.saved_scenes, null);
  		}

  		ImageView thumb = (ImageView) v.findViewById(R.id.save_thumb);
  		Bitmap thumbBm = null;
  		
  		// The entry may hold a reference the collector has cleared, in which case get() is null
  		// and the thumb is reread below.
  		if (mCachedBitmaps.containsKey(saveName)) {
  		  thumbBm = mCachedBitmaps.get(saveName).get();
  		}

        File archFile = new File(StickmanApp.getSaveArchiveName(saveName));
  		
          if (thumbBm == null) { 
              try {
                thumbBm = ZipUtils.getBitmap(archFile, "thumb.png");
                
                // could be corrupted
                if (thumbBm == null) {
                  // A blank 70x100 bitmap stands in for an unreadable thumb and is cached, so the
                  // archive is not reread for this name.
                  thumbBm = Bitmap.createBitmap(70, 100, Bitmap.Config.RGB_565);
                }
                
                mCachedBitmaps.put(saveName, new SoftReference<Bitmap>(thumbBm));
                
              // even not a zip file
              } catch (IOException ex) { 
                  ex.printStackTrace();
                  // The gray icon is not cached, so the archive is tried again the next time this
                  // row is drawn.
                  thumbBm = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.icon_gray);
              }
          }
          thumb.setImageBitmap(thumbBm);
  
  		TextView tw = (TextView) v.findViewById(R.id.saved_label);
  		tw.setText(saveName);
  
  		TextView mod = (TextView) v.findViewById(R.id.modified);
  		// File.lastModified returns 0 for a missing archive, which formats as the epoch date.
  		Date date = new Date(archFile.lastModified());
  		String fdate = DateFormat.getDateFormat(mCtx).format(date);
  		mod.setText(fdate);
  
  		// The save name is stored as the row's tag, so click handlers can get it back from the
  		// view.
  		v.setTag(saveName);
    }

		return v;
	}
}
