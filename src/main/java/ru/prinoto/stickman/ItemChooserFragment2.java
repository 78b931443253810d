/*
 * Shows a scrollable list of items from the selected packs and adds the tapped item to the current
 * scene at mInsertPoint, or opens a purchase when the item is not available. onCreate takes the
 * scene from SceneManager and seeds mCurrentConfig. onViewCreated builds the list and the adapter,
 * and onStart and init fill it through setAll. Directory rows narrow the list to one directory's
 * contents, and a Navigate row or the back key restores the full list. The config dialog rewrites
 * mCurrentConfig and triggers a rebuild. mCurrentScene, mCurrentConfig and mInsertPoint are shared
 * by the fragment and its inner adapter.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.Market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import roboguice.fragment.RoboFragment;

import ru.prinoto.stickman.social.AgeAskingDialog;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

public class ItemChooserFragment2 extends RoboFragment {

    @Inject
    private SceneManager mSceneManager;

    /**
     * Decoded once in onCreate; the adapter wraps them as the top overlay layer that marks a
     * thumbnail as available or unavailable.
     */
    private Bitmap mAvailBm;
    private Bitmap mUnavailBm;
    /**
     * Every added unit goes into this scene; when it is null, the host activity is finished
     * instead of showing the list.
     */
    private Scene mCurrentScene;
    /**
     * Placement point for new units; it stays at (0, 0) until init supplies one.
     */
    private UPoint mInsertPoint = new UPoint(0, 0);

    private ImageButton mClose;

    /**
     * Names of the packs whose items fill the list; updateConfig rebuilds it, the config dialog's
     * OK replaces it, and setAll copies it before querying Manifest.
     */
    public List<String> mCurrentConfig = new LinkedList<String>();

    private RecyclerView mList;
    private ItemsAdapter2 mAdapter;

    private GridLayoutManager mGridLayoutManager;

    /**
     * Request code for the purchase activity; onActivityResult does not check it and simply
     * rebinds all rows.
     */
    public static final int REQUEST_BUY = 999;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Must run before the adapter is constructed, because the adapter's field initializers
        // wrap these bitmaps.
        mAvailBm = BitmapFactory.decodeResource(getResources(), R.drawable.item_avail);
        mUnavailBm = BitmapFactory.decodeResource(getResources(), R.drawable.item_unavail);

        // A null scene finishes the activity, but onCreate still carries on and fills the config.
        mCurrentScene = mSceneManager.getCurrentScene();
        if (mCurrentScene == null) {
            getActivity().finish();
        }

        // The retained instance keeps mCurrentConfig and mInsertPoint across configuration
        // changes, since onSaveInstanceState below writes nothing into the bundle.
        setRetainInstance(true);
        updateConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the layout only supplies the container and the close button.
        return inflater.inflate(R.layout.frag_lay_item_chooser2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is built in code and added to the inflated container.
        mList = new RecyclerView(getActivity());

        FrameLayout cont = (FrameLayout) view.findViewById(R.id.item_chooser_frag_cont);
        cont.addView(mList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Created empty here; rows appear only once onStart or init calls setAll.
        mAdapter = new ItemsAdapter2();
        mList.setAdapter(mAdapter);

        mClose = (ImageButton) view.findViewById(R.id.close);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button acts only in a MainActivity host; in any other host a tap does
                // nothing.
                if (getActivity() instanceof MainActivity) {
                    MainActivity host = (MainActivity) getActivity();
                    host.hideAllFragments();
                }
            }
        });
    }

    /**
     * Embedded means hosted by any activity other than ItemChooser; this decides whether adding an
     * item redraws MainActivity's view or finishes the activity.
     */
    private boolean isEmbedded() {
        return !(getActivity() instanceof ItemChooser);
    }

    /**
     * Resets the list to MainActivity's used packs followed by "@" and "common"; for example, used
     * packs [x] give [x, @, common], and with no MainActivity instance the result is [@, common].
     * A used pack that is already named "common" appears twice.
     */
    public void updateConfig() {
        if (mCurrentConfig == null) {
            mCurrentConfig = new LinkedList<String>();
        }
        mCurrentConfig.clear();

        if (MainActivity.sInstance != null && MainActivity.sInstance.mUsedPacks != null) {
            mCurrentConfig.addAll(MainActivity.sInstance.mUsedPacks);
        }

        mCurrentConfig.add("@");
        mCurrentConfig.add("common");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only rows of view type 0 (plain items) get the extra entry with id 555.
        if (mAdapter.getItemViewType(info.position) == 0) {
            menu.add(0, 555, 0, R.string.put_on_all_frames);
        }

        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onContextItemSelected(item);
                return true;
            }
        };

        // Each menu entry forwards to onContextItemSelected and returns true, so the click is
        // consumed here.
        for (int i=0, n = menu.size(); i<n; i++) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mAdapter != null) {
            mAdapter.setAll();
        }

        // The close button is visible only when the fragment is embedded and full-screen mode is
        // on.
        boolean showCloseBtn = isEmbedded() && StickmanApp.getSettings().mFullScreen;
        mClose.setVisibility(showCloseBtn ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses mList, so this must be called after onViewCreated has run; it creates the adapter if
     * needed and refills the list with the new insertion point.
     */
    public void init(UPoint insertPoint) {
        mInsertPoint = insertPoint;
        if (mAdapter == null) {
            mAdapter = new ItemsAdapter2();
            mList.setAdapter(mAdapter);
        }

        if (mCurrentScene == null) {
            getActivity().finish();
        } else {
            mAdapter.setAll();
        }
    }

    /**
     * An available item is added to every frame or only to the current frame; an unavailable one
     * starts the store purchase by its full name, with the result arriving in onActivityResult.
     */
    private void addItemOnScene(Manifest.Item item, boolean onAllFrames) {
        Unit added;
        if (mAdapter.isAvailable(item)) {
            if (onAllFrames) {
                // The undo snapshot is written before the unit is added, so that undo restores the
                // scene without it.
                mCurrentScene.writeUndo();
                added = mCurrentScene.addUnitOnAll(item, mInsertPoint);
            } else {
                mCurrentScene.writeUndo();
                added = mCurrentScene.addUnitOnFrame(item, mInsertPoint, mCurrentScene.currentFrame());
            }

            Analytics.event("chars", "added", item.mSystemName);
            mAdapter.notifyDataSetChanged();

            // Embedded: redraw MainActivity's stickman view and report the new unit. Otherwise the
            // ItemChooser activity is closed once one item has been added.
            if (isEmbedded()) {
                MainActivity host = (MainActivity) getActivity();
                host.mStickmanView.invalidate();
                host.mStickmanView.onItemPresenceChanged(added, true);
            } else {
                getActivity().finish();
            }

        } else {
            String itemName = item.makeFullName();
            Intent intent = Market.startBuyActivity(itemName);
            startActivityForResult(intent, REQUEST_BUY);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including a cancelled purchase, rebinds the rows, so isAvailable is
        // evaluated again for each item.
        mAdapter.notifyDataSetChanged();
    }

    private void showConfigDialog() {
        final Set<String> packs = Manifest.getInstance().getPacksNames();

        // Holds the pack names shown in the dialog; the position of each name here matches its
        // checkbox position, and the OK handler depends on that.
        final ArrayList<CharSequence> fulllist = new ArrayList<CharSequence>();
        for (String s: packs) {
            // "lansatro.vio" is listed only if the age is accepted or the country policy is not Ru.
            if (!"lansatro.vio".equals(s) || AgeAskingDialog.ageIsAccepted() || !CountryPolicy.isRu()) {
                fulllist.add(s);
            }
        }

        final CharSequence[] humanList = new CharSequence[fulllist.size()];
        for (int j=0; j<fulllist.toArray().length; j++) {
            CharSequence ch = fulllist.get(j);
            Manifest.Pack p = Manifest.getInstance().getPack(ch.toString());
            humanList[j] = p.getTranslatedName();
        }

        // Ticks the packs found in mCurrentConfig or in MainActivity's used packs; names that are
        // not in fulllist are skipped.
        boolean[] checked = new boolean[fulllist.size()];
        for (String s: mCurrentConfig) {
            int indx = fulllist.indexOf(s);
            if (indx != -1) {
                checked[indx] = true;
            }
        }

        for (String packName: MainActivity.sInstance.mUsedPacks) {
            int currSc = fulllist.indexOf(packName);
            if (currSc != -1) {
                checked[currSc] = true;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_pack)
                .setMultiChoiceItems(humanList, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            // Left empty: the dialog's list view keeps the checked state itself,
                            // and the OK handler reads it from there.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                            }
                        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // If nothing was ever checked, the config stays as it was. Otherwise it is
                        // replaced by the ticked names in position order, so "@" and "common" stay
                        // only if they are ticked.
                        SparseBooleanArray checkedItems = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
                        if (checkedItems == null || checkedItems.size() == 0) {
                            return;
                        }

                        mCurrentConfig.clear();
                        for (int i=0; i<checkedItems.size(); i++) {
                            if (checkedItems.valueAt(i)) {
                                int key = checkedItems.keyAt(i);
                                mCurrentConfig.add(fulllist.get(key).toString());
                            }
                        }
                        mAdapter.onConfigChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The static rows (navigate, config, editor offer) need no fields, because binding only sets
     * the tag and the click listener on them.
     */
    private class NavigateHolder extends RecyclerView.ViewHolder {

        public NavigateHolder(View itemView) {
            super(itemView);
        }
    }

    private class ConfigHolder extends RecyclerView.ViewHolder {

        public ConfigHolder(View itemView) {
            super(itemView);
        }
    }

    private class EditorAdHolder extends RecyclerView.ViewHolder {

        public EditorAdHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * mText and mThumb are looked up once in onCreateViewHolder and reused on each bind.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {

        TextView mText;
        ImageView mThumb;

        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    private class DirHolder extends RecyclerView.ViewHolder {

        TextView mText;

        public DirHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Feeds the list from mGoods; mAll is true after setAll and false inside a directory, and the
     * back key uses it to decide whether to go up.
     */
    class ItemsAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LinkedList<Manifest.IItem> mGoods = new LinkedList<Manifest.IItem>();
        boolean mAll = false;

        private BitmapDrawable mUnav = new BitmapDrawable(mUnavailBm);
        private BitmapDrawable mAv = new BitmapDrawable(mAvailBm);
        private BitmapDrawable mThumb = new BitmapDrawable();

        private ColorDrawable mWhite = new ColorDrawable(Color.WHITE);

        /**
         * Three layers: a white background, a thumbnail slot, and the availability overlay.
         * getThumb rebuilds this object on each bind.
         */
        private LayerDrawable mLayerDr = new LayerDrawable(
                new Drawable[] {
                        mWhite,
                        new BitmapDrawable(getResources()),
                        mAv
                });


        {
            // Only the white layer gets fixed bounds of 70 by 70.
            mWhite.setBounds(0, 0, 70, 70);
        }


        private View.OnClickListener mListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position comes from the tag that onBindViewHolder writes on each bind, so
                // recycled views report their current row.
                int position = (Integer) view.getTag();

                Manifest.IItem item = (Manifest.IItem) getItem(position);
                if (item instanceof Manifest.Item) {
                    Manifest.Item clicked = (Manifest.Item) item;
                    addItemOnScene(clicked, false);
                } else if (item instanceof Manifest.Dir) {
                    mAdapter.setDir(((Manifest.Dir) item).mDirName);
                } else if (item instanceof Manifest.EditorAdItem) {
                    Intent intent =  IntentConnections.itemsEditor();
                    startActivity(intent);
                } else if (item instanceof Manifest.ConfigItem) {
                    showConfigDialog();
                } else if (item instanceof Manifest.Navigate) {
                    mAdapter.setAll();
                }

            }
        };

        public ItemsAdapter2() {

        }

        public void onConfigChanged() {
            setAll();
        }

        /**
         * Refreshes the custom pack, adds the editor offer row, the contents of each configured
         * pack and then the config row, and removes hidden items. The final order comes from the
         * items' sort order, not from the order in which they were added.
         */
        private void setAll() {
            // A null scene finishes the host and leaves the current rows untouched.
            if (mCurrentScene == null) {
                getActivity().finish();
                return;
            } else {
                Manifest.getInstance().updateCustomPack();

                mGoods.clear();

                // Works on a copy, so the pack lookup never touches mCurrentConfig itself.
                List<String> config = new LinkedList<String>();
                config.addAll(mCurrentConfig);

                Manifest.Pack[] packs = Manifest.getInstance().getPacks(config);

                mGoods.add(new Manifest.EditorAdItem());
                for (Manifest.Pack pack: packs) {
                    mGoods.addAll(pack);
                }
                Manifest.removeHiddenItems(mGoods);
                mGoods.add(new Manifest.ConfigItem());
                Collections.sort(mGoods);

                notifyDataSetChanged();
                mAll = true;

            }
        }

        /**
         * Searches only the rows shown now, so a directory can be opened only from the list that
         * contains it; an unknown name leaves the list unchanged.
         */
        private void setDir(String dirName) {
            Manifest.Dir dir = findDirIn(mGoods,dirName);
            if (dir != null) {
                mGoods.clear();
                mGoods.add(new Manifest.Navigate());
                mGoods.addAll(dir.mItems);
                Manifest.removeHiddenItems(mGoods);
                Collections.sort(mGoods);
                notifyDataSetChanged();
                mAll = false;
            }
        }

        /**
         * Returns the first directory whose name matches, or null if none does.
         */
        private Manifest.Dir findDirIn(LinkedList<Manifest.IItem> list, String name) {
            for (Manifest.IItem item: list) {
                if (item instanceof Manifest.Dir) {
                    if (((Manifest.Dir)item).mDirName.equals(name)) {
                        return (Manifest.Dir) item;
                    }
                }
            }
            return null;
        }


        public Object getItem(int position) {
            return this.mGoods.get(position);
        }

        /**
         * An item counts as available when its full name is non-null; the same test decides
         * between adding it and buying it.
         */
        public boolean isAvailable(Manifest.Item item) {
            return item.getFullName() != null;
        }

        /**
         * Type numbers: 0 item, 1 directory, 2 editor offer, 3 config, 4 navigate.
         * onCreateViewHolder and onBindViewHolder branch on the same numbers.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof Manifest.Dir) {
                return 1;
            } else if (item instanceof Manifest.EditorAdItem) {
                return 2;
            } else if (item instanceof Manifest.ConfigItem) {
                return 3;
            } else if (item instanceof Manifest.Navigate) {
                return 4;
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            RecyclerView.ViewHolder holder;

            LayoutInflater inf = LayoutInflater.from(getActivity());
            if (type == 1) {
                DirHolder dh = new DirHolder(inf.inflate(R.layout.item_chooser_dir, null));
                dh.mText = (TextView) dh.itemView.findViewById(R.id.item_name);
                holder = dh;
            } else if (type == 2) {
                holder = new EditorAdHolder(inf.inflate(R.layout.in_list_offer, null));
            } else if (type == 3) {
                holder = new ConfigHolder(inf.inflate(R.layout.in_list_offer_config, null));
            } else if (type == 4) {
                holder = new NavigateHolder(inf.inflate(R.layout.in_list_navigate, null));
            } else {
                ItemHolder ih = new ItemHolder(inf.inflate(R.layout.item_chooser_elem, null));
                ih.mText = (TextView) ih.itemView.findViewById(R.id.item_name);
                ih.mThumb = (ImageView) ih.itemView.findViewById(R.id.item_thumb);
                // A minimum of 60 px keeps the thumbnail cell sized before a drawable is set.
                ih.mThumb.setMinimumHeight(60);
                ih.mThumb.setMinimumWidth(60);

                holder = ih;
            }

            // WRAP_CONTENT height: RecyclerView 23.2+ stretches a MATCH_PARENT row to the whole
            // list height.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Only item and directory rows bind data; the other types keep their inflated layout.
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    Manifest.Item item = (Manifest.Item) getItem(position);
                    boolean avail = isAvailable(item);

                    ItemHolder ih = (ItemHolder) viewHolder;

                    ih.mText.setText(item.mHumanName);
                    int txtColor = getResources().getColor(avail ? R.color.unlocked_fg : R.color.locked_fg);
                    ih.mText.setTextColor(txtColor);
                    Drawable thumb = getThumb(item, avail);
                    if (thumb != null) {
                        ih.mThumb.setImageDrawable(thumb);
                    }
                    // Grey background for available items, light red for unavailable ones,
                    // matching the text colours chosen above.
                    ih.mThumb.setBackgroundColor(Color.parseColor(avail ? "#d9d9d9" : "#ff9e9e"));

                    break;
                case 1:
                    Manifest.Dir dir = (Manifest.Dir) getItem(position);
                    ((DirHolder) viewHolder).mText.setText(dir.mDirName);
                    break;
            }

            // Every row, whatever its type, shares the one click listener, which dispatches by the
            // item's class.
            viewHolder.itemView.setTag(position);
            viewHolder.itemView.setOnClickListener(mListener);
        }

        @Override
        public int getItemCount() {
            return mGoods.size();
        }


        /**
         * Wraps Manifest's thumbnail bitmap and stacks it between the white background and the
         * available or unavailable overlay. A new LayerDrawable is made on every call, so rows do
         * not share a drawable.
         */
        private Drawable getThumb(Manifest.Item item, boolean avail) {
            Bitmap thumb = Manifest.getInstance().getThumb(item);

            mThumb = new BitmapDrawable(getResources(), thumb);
            mLayerDr.setDrawableByLayerId(1, mThumb);

            if (!avail) {
                mLayerDr = new LayerDrawable(new Drawable[] {mWhite, mThumb, mUnav});
            } else {
                mLayerDr = new LayerDrawable(new Drawable[] {mWhite, mThumb, mAv});
            }


            return mLayerDr;
        }
    }

    /**
     * Intercept back button
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Fragments get no key events of their own, so this runs only when the host passes them
        // in. Inside a directory, back restores the full list and reports the key as handled; at
        // the top level it returns false, leaving back to the host.
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!mAdapter.mAll) {
                mAdapter.setAll();
                handled = true;
            }
        }
        return handled;
    }
}
