/*
 * Shows a scrollable strip of thumbnails for the units in a scene's current frame and lets the
 * user select one in the stickman view. init must be called with the view and the scene before the
 * list has content; it copies unit names from the current frame into the adapter. Each name is
 * looked up in the manifest to get its thumbnail, and names that are not found are hidden. An
 * adapter observer toggles an empty-state button that asks MainActivity to insert an item. When
 * the scene has an unlocked unit name, a lock overlay marks every other unit.
 */
package ru.prinoto.stickman;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansatro.commons.utils.EnvUtils;

import java.util.LinkedList;

import roboguice.fragment.RoboFragment;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

public class PresentUnitsFragment extends RoboFragment {
	
	/**
	 * Created with the fragment so that init can fill it even before the views exist.
	 */
	private UnitsAdapter mAdapter = new UnitsAdapter();
	
	private StickmanView mStickmanView;
	private Scene mScene;
	private Button mEmptyView;
	/**
	 * Only onChanged is overridden, which matches the adapter's use of notifyDataSetChanged.
	 */
	private RecyclerView.AdapterDataObserver mEmptyObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
            // The null checks let this run before the views are assigned.
            if (mAdapter != null && mEmptyView != null) {
                if (mAdapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }
		}
	};
    private RecyclerView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_present_units, null);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch stops touches from reaching views beneath the fragment.
                return true;
            }
        });
        return root;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        FrameLayout cont = (FrameLayout)view.findViewById(R.id.recycle_list_cont);

        //для скроллинга
        mList = new RecyclerView(getActivity());
        cont.addView(mList, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Landscape scrolls vertically and portrait scrolls horizontally.
		mList.setLayoutManager(new LinearLayoutManager(getActivity(), (EnvUtils.isLandscape())
                ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
		mList.setAdapter(mAdapter);
        mAdapter.registerAdapterDataObserver(mEmptyObserver);
        mEmptyObserver.onChanged();

        mEmptyView = (Button)view.findViewById(R.id.pres_units_empty);
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).insertItem();
            }
        });
	}
	
	public void init(StickmanView view, Scene currentScene) {
		mStickmanView = view;
		mScene = currentScene;
		mAdapter.update();
	}
	
	private class UnitsAdapter extends RecyclerView.Adapter<UnitsAdapter.ViewHolder> {
		
		LinkedList<String> mPresentUnits = new LinkedList<String>();
		
		/**
		 * Rebuilds the name list from the scene's current frame; when there is no scene, the list
		 * is cleared without any notification.
		 */
		void update(){
			mPresentUnits.clear();
			if (mScene != null){
		        for (Unit unit: mScene.currentFrame().getUnits()){
		            mPresentUnits.add(unit.getName());
		        }
		        
	        	notifyDataSetChanged();
			}
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			// Each cell is a frame holding a centered thumbnail and a lock overlay of the same
			// size; the lock is drawn on top because it is added second.
			FrameLayout fl = new FrameLayout(getActivity());
			fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			ImageView imv = new ImageView(getActivity());
            imv.setScaleType(ImageView.ScaleType.FIT_XY);

            int size = (int)getResources().getDimension(R.dimen.item_thumb_size);
            FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(
                    size, size);
            pars.gravity = Gravity.CENTER;
			fl.addView(imv, pars);

			// Padding is in raw pixels, not scaled.
			fl.setPadding(5, 5, 5, 5);

			ImageView lock = new ImageView(getActivity());
			lock.setImageResource(R.drawable.small_lock);
			lock.setBackgroundColor(getResources().getColor(R.color.dark_grey_shade));
			lock.setScaleType(ImageView.ScaleType.CENTER);
			// A non-clickable overlay lets taps fall through to the thumbnail underneath.
			lock.setClickable(false);
			lock.setFocusable(false);

            fl.addView(lock, pars);

			ViewHolder holder = new ViewHolder(fl);
			holder.mThumb = imv;
			holder.mLock = lock;
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int i) {
			final String name = mPresentUnits.get(i);
			Manifest.Item item = Manifest.getInstance().findByFullName(name);

			// The cell is hidden rather than removed, so it still counts in getItemCount and keeps
			// the empty button hidden.
			if (item == null) {
				viewHolder.itemView.setVisibility(View.GONE);
			} else {
				viewHolder.itemView.setVisibility(View.VISIBLE);
				Bitmap thumb = Manifest.getInstance().getThumb(item);
				viewHolder.mThumb.setImageBitmap(thumb);
				viewHolder.mThumb.setBackgroundColor(Color.WHITE);
				viewHolder.mThumb.setScaleType(ImageView.ScaleType.FIT_XY);

                String lockedName = mScene.getUnlockedUnitName();
                // If the unlocked name is empty or null, no locks are shown; if it is "arm", only
                // the "arm" cell is unlocked and every other cell shows the lock.
                int lockVis = (TextUtils.isEmpty(lockedName) || name.equals(lockedName)) ? View.GONE :
                        View.VISIBLE;
                viewHolder.mLock.setVisibility(lockVis);

				viewHolder.mThumb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Tapping any unit other than the unlocked one clears the scene's unlocked
						// unit name before selecting it; the lock overlays change only when the
						// cells are next bound.
						if (!name.equals(mScene.getUnlockedUnitName())) {
							mScene.setUnlockedUnitName(null);
						}
						mStickmanView.selectByName(name);
						mStickmanView.invalidate();
					}
				});
				viewHolder.mThumb.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// Looks up the unit by exact name in the current frame and locks the view
						// on its root master; returning true consumes the long press so no click
						// follows.
						Unit unit = mScene.currentFrame().findUnitByExactName(name);
						if (unit != null) {
							mStickmanView.lockOnUnit(unit.getRootMaster().getName());
						}
						return true;
					}
				});
			}
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView mThumb;
			ImageView mLock;

			public ViewHolder(View itemView) {
				super(itemView);
			}
		}


		@Override
		public int getItemCount() {
			return mPresentUnits.size();
		}
	}
}
