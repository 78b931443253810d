/*
 * Dialog that shows the face images bundled as assets under faces/ plus the scene name in a grid.
 * Picking one decodes that bitmap, passes it to the host fragment's setFace and closes the dialog.
 * The column count is set once after the first layout, from the content width divided by the
 * thumbnail size plus spacing. mHost must be assigned before a face is tapped, because the click
 * handler calls it directly.
 */
package ru.prinoto.stickman;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PredefinedFaces extends Dialog {
	
	private FacesAdapter mAdapter;
	private String mSceneName;
	private GridView mGrid;
	/**
	 * Edge length in pixels of each square thumbnail cell: 90 passed through ScrProps.scale.
	 */
	private static int THUMB_SIZE = ScrProps.scale(90);
	/**
	 * Package-private; the creator assigns it after construction.
	 */
	SelectFaceFragment mHost;

	public PredefinedFaces(Context context, String sceneName) {
		super(context);
		mSceneName = sceneName;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.predefined_faces);
		mGrid = (GridView)findViewById(R.id.predefined_faces);
		mAdapter = new FacesAdapter();
		mGrid.setAdapter(mAdapter);
		mGrid.setBackgroundColor(Color.WHITE);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The item is the asset file name, and getThumb decodes it again from assets for
				// the chosen face.
				Bitmap face = mAdapter.getThumb(mAdapter.getItem(position).toString());
				mHost.setFace(face);
				dismiss();
			}
		});
		
		
		final View root = findViewById(android.R.id.content);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Example: if the content is 600 px wide and scale returns 90 and 10, each column
				// takes 100 px, giving 6 columns; integer division drops any remainder.
				int colNum = root.getWidth() / (THUMB_SIZE + ScrProps.scale(10));
				mGrid.setNumColumns(colNum);
				// Removed after the first call so that later layouts do not recompute the column
				// count.
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	class FacesAdapter extends BaseAdapter {
		
		private List<String> mFaces = new LinkedList<String>(); 
		/**
		 * Evaluated when the adapter is built inside the dialog constructor after super, so
		 * getContext is already set.
		 */
		private Context mCtx = getContext();
		private Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

		public FacesAdapter() {
			try {
				mFaces.clear();
				// Lists the scene's face folder; if listing fails, the list stays empty and the
				// grid shows nothing.
				mFaces.addAll(Arrays.asList(mCtx.getAssets().list("faces/"+mSceneName)));
				// faces.xml sits in the same folder but is not an image, so it is dropped from the
				// grid.
				mFaces.remove("faces.xml");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return mFaces.size();
		}

		@Override
		public Object getItem(int position) {
			return mFaces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imv;
			if (convertView == null) {
				imv = new ImageView(getContext());
			} else {
				imv = (ImageView) convertView;
			}

			// Every cell, whether new or recycled, gets the square THUMB_SIZE layout.
			AbsListView.LayoutParams pars = new AbsListView.LayoutParams(THUMB_SIZE,
					THUMB_SIZE);
			imv.setLayoutParams(pars);
			
			
			String name = getItem(position).toString();
			Bitmap thumb;
			// Bitmaps are cached by file name for the adapter's lifetime; a null result is cached
			// too, because containsKey is true for it.
			if (mCache.containsKey(name)){
				thumb = mCache.get(name);
			} else {
				thumb = getThumb(name);
				mCache.put(name, thumb);
			}

			imv.setImageBitmap(thumb);
			return imv;
		}
		
		/**
		 * Returns null on an IOException, and decodeStream also yields null for data it cannot
		 * decode; the stream is closed in every case.
		 */
		private Bitmap getThumb(String name){
			InputStream is = null;
			try {
				is = mCtx.getAssets().open("faces/"+mSceneName+"/"+name);
				return BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				IOUtils.closeQuietly(is);
			}
			
		}

	}

}
