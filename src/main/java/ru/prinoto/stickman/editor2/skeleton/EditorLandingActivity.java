/*
 * Shows the editor's start screen: a horizontal strip of template thumbnails, a fragment listing
 * saved custom items, and a "new" control, each opening SkeletonActivity with a different intent.
 * On first run the templates are unpacked from a bundled raw archive into the templates directory,
 * and every ".ati" file found there becomes one cell. A cell is locked unless the purchase
 * interface reports an unlock or the name is in a fixed free set. Tapping a locked cell starts the
 * buy flow, and any returned result re-reads the unlock state for both the strip and the slots.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.Market;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.AppStatic;

public class EditorLandingActivity extends FragmentActivity {
	
	private RecyclerView mGridTemplates;
	/**
	 * Pixel size from a dimension resource, used as the minimum width and height of every template
	 * cell and its lock overlay.
	 */
	private int TEMPLATES_COL_WIDTH;
	private TemplatesAdapter mTemplatesAdapter;
	/**
	 * When true, every template is openable regardless of the free set.
	 */
	private boolean mUnlocked;
	private SlotsFragment mSlots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIUtils.basicWindowSetup(this);
		
		setContentView(R.layout.landing_editor);
		
		// Runs before the adapter exists, so this call only sets mUnlocked, and the null check in
		// updateTemplatesState skips the refresh.
		updateTemplatesState();
		
		TEMPLATES_COL_WIDTH = (int) getResources().getDimension(R.dimen.template_icon_size);
		
		// The constructor unpacks and lists templates on the calling thread, so the list is filled
		// before the RecyclerView first asks for items.
		mTemplatesAdapter = new TemplatesAdapter();
		mGridTemplates = new RecyclerView(this);
		((FrameLayout)findViewById(R.id.rv_container)).addView(mGridTemplates, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mGridTemplates.setAdapter(mTemplatesAdapter);
		mGridTemplates.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
		
		// The fragment comes from the layout; onStart and onActivityResult use mSlots without a
		// null check, so the layout must declare it.
		mSlots = (SlotsFragment) getFragmentManager().findFragmentById(R.id.open_item_frag);
		final File initDir = new File(AppStatic.CUSTOM_ITEMS_DIR);
        mSlots.setup(initDir, new SlotsFragment.OnSlotClickListener() {
				
				@Override
				public void onSlotClick(int slotNumber) {
					
				}
				
				@Override
				public void onItemClick(int slotNumber, String fname) {
					Intent intent = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
					intent.setAction(SkeletonActivity.ACTION_LOAD);
					// The slot gives only a file name, so it is resolved against the custom items
					// directory to form the absolute load path.
					intent.putExtra(SkeletonActivity.EXTRA_LOAD_PATH, new File(initDir, fname).getAbsolutePath());
					startActivity(intent);
				}
			}, true);
        
        mSlots.update();
		
		Button btnNew = (Button) findViewById(R.id.land_editor_new);
		// The button is neither focusable nor clickable, so taps reach the surrounding container
		// and its listener below.
		btnNew.setFocusable(false);
		btnNew.setClickable(false);
		
		if (!EnvUtils.isTablet()) {
			// On phones the label is cleared and only the container's visuals remain.
			btnNew.setText("");
		}
		
		View newBtnCont = findViewById(R.id.land_editor_new_cont);
		newBtnCont.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
                intent.setAction(SkeletonActivity.ACTION_NEW);
				startActivity(intent);
			}
		});
		
		
		Button offer = (Button) findViewById(R.id.offer_purchase);
		offer.setText(Html.fromHtml(getString(R.string.offer_full_slots)));
		
	}
	
	
	/**
	 * Passes the template's file name, such as "ab_simple.ati", not a path; SkeletonActivity
	 * resolves it.
	 */
	public void openTemplate(String name) {
		Intent intent = new Intent(this, SkeletonActivity.class);
		intent.setAction(SkeletonActivity.ACTION_LOAD);
		intent.putExtra(SkeletonActivity.EXTRA_LOAD_TEMPLATE, name);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
        super.onStart();
        // Refreshes the slots each time the screen becomes visible, so the list shows changes made
        // while it was hidden.
        mSlots.update();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; any returned result, including from the buy screen
		// started with request 0, re-reads the purchase state.
		updateTemplatesState();
		mSlots.updatePurchasesState();
	}
	
	private void updateTemplatesState() {
		mUnlocked = Stuff.sPurchasesInterface.isUnlocked("");
		if (mTemplatesAdapter != null) {
			mTemplatesAdapter.notifyDataSetChanged();
		}
	}
	
	private class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.ViewHolder> {
		
		private File mTemplatesDir = new File(AppStatic.TEMPLATES_DIR);
		private List<String> mTemplates = new LinkedList<String>();
		/**
		 * Templates here open even without a purchase.
		 */
		private HashSet<String> mUnlockedTemplates = new HashSet<String>();
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView mImg;
			ImageView mLock;

			public ViewHolder(View itemView) {
				super(itemView);
			}
		}

		private TemplatesAdapter() {
			copyTemplatesIfNeeded();
			update();
			
			mUnlockedTemplates.add("aaa_sword.ati");
			mUnlockedTemplates.add("ab_simple.ati");
			mUnlockedTemplates.add("cc_catapult.ati");
		}
		
		// Unpacks the bundled templates archive when the templates directory is missing or empty
		private void copyTemplatesIfNeeded() {
			// Skips copying when the directory exists and has at least one entry; otherwise the
			// raw archive is written into it and unpacked.
			if (mTemplatesDir.exists() && mTemplatesDir.isDirectory() && mTemplatesDir.list() != null && mTemplatesDir.list().length > 0) {
				return;
			}
			
			// The archive is written inside the templates directory itself and deleted once it has
			// been unpacked.
			File copy = new File(mTemplatesDir, "templates.zip");
			InputStream in = getResources().openRawResource(R.raw.templates);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(copy);
				IOUtils.copyLarge(in, out);
				ZipUtils.unpackAll(copy.getAbsolutePath(), mTemplatesDir.getAbsolutePath());
				copy.delete();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
		
		private void update() {
			// Clearing first keeps repeated calls from adding duplicates; order follows
			// File.list(), which is not sorted.
			mTemplates.clear();
			try{
				String[] files = mTemplatesDir.list();
				if (files != null) {
					for (String f : files)
						if (f.endsWith(".ati"))
							mTemplates.add(f);
				}
			} catch  (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View lay = LayoutInflater.from(EditorLandingActivity.this).inflate(R.layout.template_item, null);
			ViewHolder holder = new ViewHolder(lay);
			holder.mImg = (ImageView) lay.findViewById(R.id.template_icon);
			holder.mLock = (ImageView) lay.findViewById(R.id.template_lock);
			return holder;
		}

		@Override
		public void onBindViewHolder(final ViewHolder viewHolder, int position) {
			// Minimum sizes are set on every bind so each cell is at least a square of the
			// template icon size.
			viewHolder.itemView.setMinimumHeight(TEMPLATES_COL_WIDTH);
			viewHolder.itemView.setMinimumWidth(TEMPLATES_COL_WIDTH);
			viewHolder.mLock.setMinimumHeight(TEMPLATES_COL_WIDTH);
			viewHolder.mLock.setMinimumWidth(TEMPLATES_COL_WIDTH);
			
			final String name = mTemplates.get(position);
			
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				if (!EnvUtils.isTablet()) {
					// Decodes at half width and height on phones, e.g. a 200x200 thumbnail becomes
					// 100x100.
					opts.inSampleSize = 2;
				}
				
				// The thumbnail is read through ZipUtils from the "thumb.png" entry of the
				// template file.
				Bitmap bm = ZipUtils.getBitmap(mTemplatesDir + "/" + name, "thumb.png", opts);
				
				// Example: with mUnlocked false, "cc_catapult.ati" is open, while any name outside
				// the free set is locked.
				boolean locked = !mUnlocked && !mUnlockedTemplates.contains(name);
				
				viewHolder.mImg.setScaleType(ImageView.ScaleType.CENTER);
				viewHolder.mImg.setImageBitmap(bm);
				final boolean isLocked = locked;
				viewHolder.mImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (isLocked) {
							Intent intent = Market.startBuyActivity("");
							// The result comes back to onActivityResult, which refreshes the lock
							// state.
							startActivityForResult(intent, 0);
						} else {
							openTemplate(name);
						}
						
					}
				});

				// Both the overlay and the filter are set in each branch because holders are
				// reused for other positions.
				viewHolder.mLock.setVisibility(locked? View.VISIBLE : View.GONE);
				viewHolder.mImg.setColorFilter(locked ? GraphicUtils.sPaleFilter : null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemCount() {
			return mTemplates.size();
		}

	}
}
