/*
 * Lists the items that can be placed onto the current scene, grouped into packs and folders, and
 * adds a tapped item at a stored insert point. The host calls init to set the insert point and
 * build the adapter. The adapter fills its rows from the packs named in mCurrentConfig, which
 * updateConfig seeds from the main activity's used packs plus "@" and "common". Tapping a folder
 * narrows the list to that folder, and a navigate row or Back restores the full list. Tapping an
 * item records an undo step and adds it, or starts a purchase when it is unavailable; a pack
 * dialog can rewrite mCurrentConfig.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

import roboguice.fragment.RoboListFragment;

import ru.prinoto.stickman.social.AgeAskingDialog;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

public class ItemChooserFragment extends RoboListFragment {

	/**
	 * Decoded once in onCreate; the adapter's field initialisers wrap these bitmaps, so the
	 * adapter must not be built before onCreate has run.
	 */
	private Bitmap mAvailBm;
	private Bitmap mUnavailBm;
	/**
	 * Position where new units are placed; it stays at the origin until init supplies one.
	 */
	private UPoint mInsertPoint = new UPoint(0, 0);
	
	private boolean mEmbedded;
	private ItemsAdapter mAdapter;
    private ImageButton mClose;
    private View mRoot;
    private Scene mCurrentScene;
    
    /**
     * Names of the packs whose items are listed; setAll copies this list before asking the
     * manifest for the packs.
     */
    public List<String> mCurrentConfig = new LinkedList<String>();
    
    @Inject private SceneManager mSceneManager;
    
    /**
     * Request code for the purchase screen; onActivityResult refreshes the rows whatever code
     * comes back.
     */
    public final static int REQUEST_BUY = 999;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAvailBm = BitmapFactory.decodeResource(getResources(), R.drawable.item_avail);
        mUnavailBm = BitmapFactory.decodeResource(getResources(), R.drawable.item_unavail);
        
        mCurrentScene = mSceneManager.getCurrentScene();
        
        // With no current scene there is nothing to add items to, so the host activity is closed,
        // though the rest of onCreate still runs.
        if (mCurrentScene == null) {
        	getActivity().finish();
        }
        
        // The retained fragment keeps its adapter, config and insert point across configuration
        // changes such as rotation.
        setRetainInstance(true);
        
        updateConfig();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
    	
    	// Kept in mRoot so onViewCreated can look up the close button.
    	mRoot = inflater.inflate(R.layout.frag_lay_item_chooser, null);
    	
    	return mRoot;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	// A long press on a row then reaches onCreateContextMenu below.
    	registerForContextMenu(getListView());

        getListView().setOnCreateContextMenuListener(this);
        
        mClose = (ImageButton) mRoot.findViewById(R.id.close);
        mClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button only hides the fragments when the host is MainActivity; in any other
				// host a click does nothing.
				if (getActivity() instanceof MainActivity) {
					MainActivity host = (MainActivity) getActivity();
					host.hideAllFragments();
				}
			}
        });
        
    }
    
    /**
     * Embedded means hosted by any activity other than ItemChooser; addItemOnScene then casts the
     * host to MainActivity.
     */
    private boolean isEmbedded() {
    	return !(getActivity() instanceof ItemChooser);
    }
    
    /**
     * Rebuilds the config from scratch. For example, used packs [a, b] give [a, b, "@", "common"],
     * and with no main activity instance the result is just ["@", "common"].
     */
    public void updateConfig() {
        if (mCurrentConfig == null) {
        	mCurrentConfig = new LinkedList<String>();
        }
    	mCurrentConfig.clear();
        if (MainActivity.sInstance != null && 
        		MainActivity.sInstance.mUsedPacks != null) {
        	mCurrentConfig.addAll(MainActivity.sInstance.mUsedPacks);
        }
        mCurrentConfig.add("@");
        mCurrentConfig.add("common");
    }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // Only plain item rows (view type 0) get the "put on all frames" entry with id 555;
        // folder, offer, config and navigate rows get an empty menu.
        if (mAdapter.getItemViewType(info.position) == 0) {
        	menu.add(0, 555, 0, R.string.put_on_all_frames);
        }
        
        // Each entry is routed straight to onContextItemSelected, and returning true marks the
        // click as consumed.
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onContextItemSelected(item);
				return true;
			}
        };
        
        int n = menu.size();
        for (int i=0; i<n; ++i) {
        	menu.getItem(i).setOnMenuItemClickListener(listener);
        }
        
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        // The cast holds for menus built here, since id 555 is only added to type 0 rows, which
        // hold Manifest.Item objects.
        Manifest.Item item = (Manifest.Item) getListAdapter().getItem(info.position);    	
        
    	switch (aItem.getItemId()) {
        case 555:
        	addItemOnScene(item, true);
        	break;
    	default:
    		break;
    	}
        
        return super.onContextItemSelected(aItem);
    }
	
	
    /**
     * Nothing is written to the bundle, not even by the superclass; state lives on in the retained
     * instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
    
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// The adapter is null until init has run; otherwise the list is rebuilt on every start so
    	// that pack changes show.
    	if (mAdapter != null)
    		mAdapter.setAll();
    	// The close button is shown only when embedded and the full-screen setting is on.
    	boolean showCloseBtn = isEmbedded() && StickmanApp.getSettings().mFullScreen;
    	mClose.setVisibility(showCloseBtn ? View.VISIBLE : View.GONE);
    }

    
	/**
	 * Must come after onCreate, because the adapter reads the decoded bitmaps and resources as it
	 * is built. The adapter is created only once, and later calls just replace the insert point
	 * and rebuild the rows.
	 */
	public void init(UPoint insertPoint, boolean embedded) {
		mEmbedded = embedded;
		mInsertPoint = insertPoint;
		
		if (mAdapter == null) {
			mAdapter = new ItemsAdapter();
			setListAdapter(mAdapter);
		}

		if (mCurrentScene == null) {
			getActivity().finish();
		} else {
			mAdapter.setAll();
		}
	}
    
	private void addItemOnScene(Manifest.Item item, boolean onAllFrames) {
        // An item counts as available when its full name is non-null; otherwise the else branch
        // opens the store for it.
        if (mAdapter.isAvailable(item)) {
            
            Unit added;
            if (onAllFrames) {
            	// Both branches record an undo step before changing the scene, so the addition can
            	// be undone.
            	mCurrentScene.writeUndo();
            	added = mCurrentScene.addUnitOnAll(item, mInsertPoint);
            } else {
            	mCurrentScene.writeUndo();
            	added = mCurrentScene.addUnitOnFrame(item, mInsertPoint, mCurrentScene.currentFrame());
            }
            
            Analytics.event("chars", "added", item.mSystemName);
            
            mAdapter.notifyDataSetChanged();
            
            // When embedded, the main view is redrawn and told about the new unit. The standalone
            // chooser instead finishes, returning to its caller.
            if (isEmbedded()) {
            	MainActivity host = (MainActivity) getActivity();
            	
            	host.mStickmanView.invalidate();
            	host.mStickmanView.onItemPresenceChanged(added, true);
            }
            else {
                getActivity().finish();
            }
            
            
        } else {
            String itemName = item.makeFullName();
            // The purchase intent is built from the item's full name, and onActivityResult handles
            // the return.
            Intent i = Market.startBuyActivity(itemName);
            startActivityForResult(i, REQUEST_BUY);
        }		
	}
	
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Dispatches on the row's kind. An item is added to the current frame only, a folder
        // narrows the list, the offer row opens the items editor, the config row opens the pack
        // dialog, and a navigate row returns to the full list.
        Manifest.IItem item = (Manifest.IItem) mAdapter.getItem(position);
        
        if (item instanceof Manifest.Item) {
            
        	addItemOnScene((Manifest.Item) item, false);
            
        }
        else if (item instanceof Manifest.Dir) {
            mAdapter.setDir(((Manifest.Dir) item).mDirName);
        }
        else if (item instanceof Manifest.EditorAdItem) {
            Intent i = IntentConnections.itemsEditor();
            startActivity(i);
        }
        else if (item instanceof Manifest.ConfigItem) {
            showConfigDialog();
        } else if (item instanceof Manifest.Navigate) {
            mAdapter.setAll();
        }
    }
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only redraws the rows so that availability colours and overlays catch up after a
        // purchase; the list itself is not rebuilt.
        mAdapter.notifyDataSetChanged();
    }

    private void showConfigDialog() {
        Set<String> packs = Manifest.getInstance().getPacksNames();
        final ArrayList<CharSequence> fulllist = new ArrayList<CharSequence>();
        // Builds fulllist from the manifest's pack names. The pack "lansatro.vio" is left out when
        // the age has not been accepted and CountryPolicy reports Russia.
        for (String s: packs) {
            
            if ("lansatro.vio".equals(s) && 
                    !AgeAskingDialog.ageIsAccepted() &&
                    CountryPolicy.isRu()) {
                continue;
            }
            
            fulllist.add(s);
        }
        
        final CharSequence[] humanList = new CharSequence[fulllist.size()];
        
        // The bound equals fulllist.size(), so humanList[i] is the translated name of fulllist[i]
        // and dialog positions map back to pack names by index.
        for (int i=0; i<fulllist.toArray().length; ++i) {
            CharSequence ch = fulllist.get(i);
            Manifest.Pack pack = Manifest.getInstance().getPack(ch.toString());
            humanList[i] = pack.getTranslatedName();
        }
        
        boolean[] checked = new boolean[fulllist.size()];
        
        // Pre-checks the packs already in the config. Names that are missing from fulllist, such
        // as "@", find index -1 and are skipped.
        for (String s: mCurrentConfig) {
            int indx = fulllist.indexOf(s);
            if (indx != -1) {
                checked[indx] = true;
            }
        }
        
        // Packs used by the main activity are checked every time the dialog opens, even when a
        // previous confirm left them out.
        if (MainActivity.sInstance != null && MainActivity.sInstance.mUsedPacks != null) {
            for (String packName: MainActivity.sInstance.mUsedPacks) {
                int currSc = fulllist.indexOf(packName);
                if (currSc != -1) {
                    checked[currSc] = true;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_pack)
               .setMultiChoiceItems(humanList, checked, 
                       new DialogInterface.OnMultiChoiceClickListener() {

                    // Left empty because the dialog's list view tracks the checks itself, and they
                    // are read when OK is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {
                    }
                })
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       AlertDialog adialog = ((AlertDialog)dialog);
                       // Holds each toggled position with its current checked state. If nothing
                       // was toggled the method returns and the config stays as it was.
                       SparseBooleanArray state = adialog.getListView().getCheckedItemPositions();
                       if (state == null || state.size() == 0) {
                           return;
                       }
                       mCurrentConfig.clear();
                       
                       // The config becomes exactly the checked packs, in position order. For
                       // example, with fulllist [a, b, c] and positions 0 and 2 checked it becomes
                       // [a, c].
                       for (int i=0; i<state.size(); i++) {
                           boolean b = state.valueAt(i);
                           if (b) {
                               int key = state.keyAt(i);
                               mCurrentConfig.add(fulllist.get(key).toString());
                           }
                       }
                       
                       mAdapter.onConfigChanged();
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        
        AlertDialog dialog = builder.create();
        dialog.show();        
    }
    
    /**
     * Backs the list with mGoods, a mix of items, folders and special rows, drawn through five
     * view types.
     */
    class ItemsAdapter extends BaseAdapter {

        private LinkedList<Manifest.IItem> mGoods = new LinkedList<Manifest.IItem>();
        private Resources mRes = getResources();
        
        /**
         * True while the full list is shown and false inside a folder; onKeyDown uses it to decide
         * whether Back is consumed.
         */
        boolean mAll = false;
        
        private BitmapDrawable mUnav = new BitmapDrawable(mUnavailBm);
        private BitmapDrawable mAv = new BitmapDrawable(mAvailBm);
        private BitmapDrawable mThumb = new BitmapDrawable();
        private ColorDrawable mWhite = new ColorDrawable(Color.WHITE);
        /**
         * Thumbnail stack of a white backdrop, the item thumbnail and an available or unavailable
         * overlay; getThumb replaces it for every item row drawn.
         */
        private LayerDrawable mLayerDr = new LayerDrawable(new Drawable[]{mWhite, new BitmapDrawable(), mAv});
        
        public ItemsAdapter() {
            mWhite.setBounds(0, 0, 70, 70);
        }
        
        public void onConfigChanged() {
            setAll();
        }
        
        /**
         * Rebuilds the full list. It refreshes the custom pack, adds the editor offer row, the
         * contents of every configured pack and the config row, then drops hidden items and sorts.
         * Where the special rows end up therefore depends on the items' own ordering.
         */
        private void setAll() {
            
            if (mCurrentScene == null) {
                getActivity().finish();
                return;
            }
            
            Manifest.getInstance().updateCustomPack();
            
            mGoods.clear();
            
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
            
            // Invalidating rather than just notifying a change makes the ListView drop recycled
            // views, because rows may now be of different types.
            notifyDataSetInvalidated();
            
            mAll = true;
        }

        /**
         * Searches only the rows currently shown, so an unknown name leaves the list unchanged. A
         * folder's contents replace the rows behind a leading navigate row.
         */
        private void setDir(String dirName) {
            Manifest.Dir dir = findDirIn(mGoods, dirName);
            
            if (dir != null) {
                mGoods.clear();
                
                mGoods.add(new Manifest.Navigate());
                
                mGoods.addAll(dir.mItems);
                Manifest.removeHiddenItems(mGoods);
                
                Collections.sort(mGoods);
                
                notifyDataSetInvalidated();
                
                mAll = false;
            }
            
        }
        
        private Manifest.Dir findDirIn(LinkedList<Manifest.IItem> list, String name) {
            for (Manifest.IItem item: list) {
                if (item instanceof Manifest.Dir) {
                    if (((Manifest.Dir) item).mDirName.equals(name)) {
                        return (Manifest.Dir) item;
                    }
                }
            }
            
            return null;
        }
        
        @Override
        public int getCount() {
            return mGoods.size();
        }

        @Override
        public Object getItem(int position) {
            return mGoods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions and change whenever the list is rebuilt.
            return position;
        }
        
        public boolean isAvailable(Manifest.Item item) {
            return (item.getFullName() != null);
        }
        
        /**
         * Builds a new three-layer drawable on each call, so no two rows share one layer stack.
         */
        private Drawable getThumb(Manifest.Item item, boolean avail) {
        	Bitmap thumb = Manifest.getInstance().getThumb(item);
        	
            mThumb = new BitmapDrawable(getResources(), thumb);
            
            mLayerDr.setDrawableByLayerId(1, mThumb);
            
            if (!avail) {
            	mLayerDr = new LayerDrawable(new Drawable[]{mWhite, mThumb, mUnav});
            } else {
            	mLayerDr = new LayerDrawable(new Drawable[]{mWhite, mThumb, mAv});
            }

            return mLayerDr;
        }
        
        /**
         * Type 0 is any row not matched below, in practice Manifest.Item. getViewTypeCount must
         * return 5 to cover types 0 to 4.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            
            if (item instanceof Manifest.Dir) {
                return 1;
            }
            if (item instanceof Manifest.EditorAdItem) {
                return 2;
            }
            if (item instanceof Manifest.ConfigItem) {
                return 3;
            }
            if (item instanceof Manifest.Navigate) {
                return 4;
            }
            else {
                return 0;
            }
        }
        
        @Override
        public int getViewTypeCount() {
            return 5;
        }
        
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Only type 0 rows reuse convertView. ListView only hands back a recycled view of the
            // same type, so it is always an item_chooser_elem row; the other row types are
            // inflated fresh each time.
            LayoutInflater inf = LayoutInflater.from(getActivity());
            View view;
            if (getItemViewType(position) == 1) {
                RelativeLayout row = (RelativeLayout) inf.inflate(R.layout.item_chooser_dir, null);
                TextView tname = (TextView) row.findViewById(R.id.item_name);
                
                Manifest.Dir dir = (Manifest.Dir) getItem(position);
                tname.setText(dir.mDirName);
                view = row;
            }
            else if (getItemViewType(position) == 2) {
                view = inf.inflate(R.layout.in_list_offer, null);
            }
            else if (getItemViewType(position) == 3) {
                view = inf.inflate(R.layout.in_list_offer_config, null);
            } 
            else if (getItemViewType(position) == 4) {
                view = inf.inflate(R.layout.in_list_navigate, null);
            }
            else {
                RelativeLayout row;
                 if (convertView == null) {
                     row = (RelativeLayout) inf.inflate(R.layout.item_chooser_elem, null);
                 }
                 else {
                     row = (RelativeLayout) convertView;
                 }
                
                Manifest.Item item = (Manifest.Item) getItem(position);
                
                boolean avail = isAvailable(item);
                
                TextView tname = (TextView) row.findViewById(R.id.item_name);
                tname.setText(item.mHumanName);
                
                // Locked items get the locked text colour and a light red backdrop, and available
                // ones get the unlocked colour and light grey.
                int txtColor = mRes.getColor(avail ? R.color.unlocked_fg : R.color.locked_fg);
                tname.setTextColor(txtColor);
                
                ImageView thumbView = (ImageView) row.findViewById(R.id.item_thumb);
                thumbView.setMinimumHeight(60);
                thumbView.setMinimumWidth(60);
                Drawable thumb = getThumb(item, avail);
                if (thumb != null) {
                    thumbView.setImageDrawable(thumb);
                }
                
                thumbView.setBackgroundColor(Color.parseColor(avail ? "#d9d9d9" : "#ff9e9e"));
                
                view = row;
            }
            
            return view;
        }
    }

    // Back inside a directory returns to the full list
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        if (keyCode == KeyEvent.KEYCODE_BACK && !mAdapter.mAll) {
            
            mAdapter.setAll();
            
            handled = true;
        }
        
        return handled;
    }

}
