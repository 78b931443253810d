/*
 * PacksAdapter holds the pack names from SceneManager.getAvailableScenes() and builds one page per
 * name, with a cached thumbnail and the manifest's translated name. A page's index in the
 * adapter's list is its page number, which scrollToPack relies on. setOnPageChangeListener wraps
 * the given listener, so every page change also moves the grid behind mBgHandler.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import greendroid.widget.PagedView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.units.Manifest;

/**
 * Pages through the available packs, one page per pack with its thumbnail and name. A tap on a
 * page reports the pack name to the OnItemClickListener. Page moves are also passed to
 * mBgHandler (a MovingGrid's), when one is set.
 */
public class NewSceneChooser extends PagedView {

	public interface OnItemClickListener {
		void onItemClicked(String name);
	}

	public PacksAdapter mAdapter;
	public Handler mBgHandler;

	private OnItemClickListener mItemClickListener;

	public NewSceneChooser(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAdapter = new PacksAdapter();
		setAdapter(mAdapter);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	@Override
	public void setOnPageChangeListener(final OnPagedViewChangeListener listener) {
		// The listener passed in must not be null, since each callback is forwarded to it without
		// a check.
		super.setOnPageChangeListener(new OnPagedViewChangeListener() {
			@Override
			public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
				if (mBgHandler != null) {
					// arg1 is the page difference: going from page 1 to page 3 sends 2, so the
					// grid slides two cells, and going back sends -2.
					mBgHandler.obtainMessage(MovingGrid.MSG_MOVE, newPage - previousPage, 0).sendToTarget();
				}
				listener.onPageChanged(pagedView, previousPage, newPage);
			}

			@Override
			public void onStartTracking(PagedView pagedView) {
				listener.onStartTracking(pagedView);
			}

			@Override
			public void onStopTracking(PagedView pagedView) {
				listener.onStopTracking(pagedView);
			}
		});
	}

	/**
	 * Shows the page of the given pack at once; an unknown name leaves the page as it is.
	 */
	public void scrollToPack(String packName) {
		// The position in mPacks is the page number, so this finds only names in the list as last
		// read by update().
		int page = mAdapter.mPacks.indexOf(packName);
		if (page >= 0) {
			scrollToPage(page);
		}
	}

	public void update() {
		mAdapter.update();
	}

	public class PacksAdapter extends BaseAdapter {

		/**
		 * Read once when the constructor makes the adapter, and again on each update().
		 */
		List<String> mPacks = SceneManager.getAvailableScenes();
		/**
		 * Cache of thumbnails by pack name. It is never cleared, so update() keeps the old
		 * thumbnails. A null thumbnail is cached too, since containsKey checks only the key.
		 */
		private Map<String, Bitmap> mThumbs = new HashMap<String, Bitmap>();

		/**
		 * Re-reads the list of packs, e.g. after a purchase or when hidden packs change.
		 */
		public void update() {
			mPacks = SceneManager.getAvailableScenes();
			// Tells the paged view that the list changed, so it asks for counts and pages again.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mPacks.size();
		}

		@Override
		public Object getItem(int position) {
			return mPacks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Final so that this page's click listener reports this pack's name.
			final String name = mPacks.get(position);
			Context ctx = getContext();
			// convertView is not reused, so every call builds a new page.
			LinearLayout page = new LinearLayout(ctx);
			page.setOrientation(LinearLayout.VERTICAL);
			page.setGravity(Gravity.CENTER);

			ImageView thumb = new ImageView(ctx);
			if (!mThumbs.containsKey(name)) {
				// The SceneManager is looked up only on a cache miss.
				SceneManager sm = RoboGuice.getInjector(ctx).getInstance(SceneManager.class);
				mThumbs.put(name, sm.getSceneThumb(name, false));
			}
			thumb.setImageBitmap(mThumbs.get(name));
			page.addView(thumb);

			TextView label = new TextView(ctx);
			Manifest.Pack pack = Manifest.getInstance().getPack(name);
			// A name the manifest does not know is shown as it is.
			label.setText(pack != null ? pack.getTranslatedName() : name);
			label.setGravity(Gravity.CENTER);
			page.addView(label);

			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null) {
						mItemClickListener.onItemClicked(name);
					}
				}
			});
			return page;
		}
	}
}
