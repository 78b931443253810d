/*
 * Shows a dialog with a grid of save slots backed by the .ati files in one folder, and keeps the
 * slot layout in shared preferences as a JSON array of "index:name" strings so free slots keep
 * their places between launches. A caller passes the folder, a click listener and the read-only
 * flag to setup; the adapter then builds its slot list from the stored layout, or from the folder
 * listing when none is stored, and appends a "+" entry for adding a slot. Changes to a slot go
 * through onSlotChanged, which writes the layout back and redraws the grid. Adding a slot, from
 * "+" or when a copy finds no free slot, needs the unlocked purchase state; while locked the buy
 * screen is started instead and its result re-reads that state.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quickaction.ActionItem;
import com.quickaction.QuickAction;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.Market;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinoto.stickman.editor2.AppStatic;

public class SlotsFragment extends DialogFragment {

    private static final String TAG = "SlotsFragment";

    /**
     * Preferences key of the JSON slot layout; an empty or absent value makes update rebuild the
     * layout from the folder contents.
     */
    private static final String PREF_SLOTS_CONFIG = "slots_config";
    /**
     * Least number of slots built from a folder listing; more are made only when the folder holds
     * more matching files.
     */
    private static final int INITIAL_SLOTS_NUMBER = 8;

    private SlotsAdapter mAdapter;
    private OnSlotClickListener mCallback;
    private File mInitDir;
    /**
     * True shows saved items for opening: free slots are disabled and dimmed, the More menu is
     * offered, and the "+" row is hidden once unlocked. False makes free slots clickable and hides
     * More.
     */
    public boolean mReadMode = true;
    private RecyclerView mGrid;
    /**
     * Starts true and is refreshed from the purchases interface in onCreate and after the buy
     * screen returns; it picks the "+" icon and decides whether new slots may be added.
     */
    private boolean mUnlocked = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter constructor loads the slots at once, but only if setup has already given a
        // folder; otherwise setup loads them later.
        mAdapter = new SlotsAdapter();
        // When unlocked this rebuilds the list a second time; update clears and refills it, so the
        // repeat does not duplicate entries.
        updatePurchasesState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent and only supplies the container; the grid itself
        // is created and added in onViewCreated.
        return LayoutInflater.from(getActivity()).inflate(R.layout.slots_save_dialog, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mGrid = new RecyclerView(getActivity());
        mGrid.setAdapter(mAdapter);

        final boolean tablet = EnvUtils.isTablet();
        final boolean landscape = EnvUtils.isLandscape();

        // One column on phones; on tablets two, or three in landscape read mode. For example a
        // landscape tablet in read mode gets three columns.
        int spanCount = tablet ? (landscape && mReadMode) ? 3 : 2 : 1;
        GridLayoutManager man = new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false);
        if (tablet) {
            // On tablets the "+" entry spans the whole row, using the same column count as above,
            // while every slot takes one cell.
            man.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int itemType = mAdapter.getItemViewType(position);
                    switch (itemType) {
                        case SlotsAdapter.TYPE_ADD:
                            return (landscape && mReadMode) ? 3 : 2;
                        default:
                            return 1;
                    }
                }
            });
        }
        mGrid.setLayoutManager(man);

        FrameLayout cont = (FrameLayout) view.findViewById(R.id.rv_container);
        cont.addView(mGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.choose_slot);
        return dialog;
    }

    /**
     * May run before or after onCreate. Before it, only the fields are stored and the adapter
     * constructor does the loading; after it, the slots are reloaded at once for the new folder
     * and flag.
     */
    public void setup(File initDir, OnSlotClickListener callback, boolean readOnly) {
        mCallback = callback;
        mInitDir = initDir;
        mReadMode = readOnly;
        if (mAdapter != null) { // we may be not yet created
            mAdapter.update();
        }
    }

    /**
     * Needs onCreate to have run, since mAdapter is used here without a check.
     */
    public void update() {
        mAdapter.update();
    }

    /**
     * Serializes the slots without the "+" entry and writes them with a synchronous commit, so a
     * following update reads the new layout back from preferences.
     */
    private void commitSlotsConfig() {
        String conf = mAdapter.slotsToString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putString(PREF_SLOTS_CONFIG, conf).commit();
        Log.i("slots", "saving config" + conf);
    }

    /**
     * slotNumber indexes mSlots directly, so it must name a real slot and not the trailing "+"; an
     * empty name marks the slot as free. The layout is persisted before the grid is redrawn.
     */
    public void onSlotChanged(int slotNumber, String name) {
        mAdapter.mSlots.set(slotNumber, name);
        commitSlotsConfig();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result, whatever the request code, re-checks the purchase state; the only
        // activity started for a result here is the buy screen, with code 0.
        updatePurchasesState();
    }

    public void updatePurchasesState() {
        // Refreshes the slot list only when unlocked; a locked result leaves the current list and
        // already created "+" rows as they are.
        mUnlocked = Stuff.sPurchasesInterface.isUnlocked("");
        if (mUnlocked) {
            update();
        }
    }

    /**
     * onSlotClick receives the position of a free slot; onItemClick receives the position and file
     * name of a filled one.
     */
    public interface OnSlotClickListener {
        void onSlotClick(int slotIndex);
        void onItemClick(int slotIndex, String filename);
    }

    /**
     * Owns the slot list and turns each entry into one of three cell kinds; it also deletes and
     * copies saved files and writes every layout change back through the fragment.
     */
    private class SlotsAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * One entry per slot in display order: "" for a free slot, a file name relative to
         * mInitDir for a filled one, and after update a final "+" entry for the add row.
         */
        private List<String> mSlots = new LinkedList<>();
        /**
         * Thumbnails keyed by file name and kept for the adapter's lifetime; a file's archive is
         * read only on its first bind.
         */
        private Map<String, Bitmap> mCachedBitmaps = new HashMap<>();
        private static final String PLUS_SUB = "+";

        /**
         * Chosen by getItemViewType from the entry's content, not from its position.
         */
        public static final int TYPE_FULL = 0,
                TYPE_EMPTY = 1,
                TYPE_ADD = 2;

        private SlotsAdapter() {
            // setup may have run before onCreate: the update below then commits through mAdapter.
            mAdapter = this;
            update();
        }

        public void update() {
            // Without a folder there is nothing to list or check files against, so the list is
            // left as it is.
            if (mInitDir == null) {
                return;
            }

            String config = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                    getString(PREF_SLOTS_CONFIG, "");

            // With no stored layout the slots are built from the folder and saved at once, before
            // "+" is appended, so the stored layout holds no add entry.
            if (TextUtils.isEmpty(config)) {
                makeSlotsWithoutConfig();
                commitSlotsConfig();
            } else {
                stringToSlots(config);
            }

            mSlots.add(PLUS_SUB); // special plus to add slots
            notifyDataSetChanged();
        }

        /**
         * Indexes come from the position among the real slots, so a "+" anywhere is dropped
         * without leaving a gap. Example: ["bunny.ati", "", "frog.ati", "+"] becomes the JSON
         * array ["0:bunny.ati", "1:-", "2:frog.ati"].
         */
        private String slotsToString() {
            // transform to have full indexes ie 0:bunny 1:fox 2:-  3:frog 4:- 5:- ...
            List<String> copy = new LinkedList<>();
            for (String slot : mSlots) {

                // remove the add button
                if (slot.equals(PLUS_SUB)) {
                    continue;
                }

                copy.add(slot);
            }

            String[] arr = new String[copy.size()];

            for (int i = 0; i < arr.length; i++) {
                // "-" stands for a free slot; stringToSlots skips it, leaving that place empty.
                arr[i] = String.valueOf(i) + ":" + (TextUtils.isEmpty(copy.get(i)) ? "-" : copy.get(i));
            }

            return Stuff.sGson.toJson(arr, String[].class);
        }

        /**
         * We do not have slots config, we need to read folder contents and fill in
         * the list with free spaces
         */
        private void makeSlotsWithoutConfig() {
            mSlots.clear();

            // Only .ati files count, and names starting with "~" are left out.
            String[] files = mInitDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".ati") && !filename.startsWith("~");
                }
            });
            // A null listing and an empty folder both give INITIAL_SLOTS_NUMBER free slots.
            if (files == null || files.length == 0) {
                for (int i = 0; i < INITIAL_SLOTS_NUMBER; i++) {
                    mSlots.add("");
                }
                return;
            }

            // Example: three files give eight slots with the files in the first three, in listing
            // order, and five free; ten files give ten filled slots and none free.
            int initialNumber = Math.max(INITIAL_SLOTS_NUMBER, files.length);
            for (int i = 0; i < initialNumber; i++) {
                mSlots.add("");
            }

            for (int i = 0; i < files.length; i++) {
                mSlots.set(i, files[i]);
            }
        }

        /**
         * Restores the slot list from the stored JSON: the array length sets the slot count and
         * each "index:name" entry fills its index.
         */
        private void stringToSlots(String s) {
            mSlots.clear();
            // Digits, a colon, then the rest of the entry as the name, so a name containing ":"
            // stays whole.
            Pattern pat = Pattern.compile("([0-9]+):(.+)");

            String[] array = Stuff.sGson.fromJson(s, String[].class);
            // Every slot starts free, so entries that are skipped or fail still keep their places.
            for (String entry : array) {
                mSlots.add("");
            }

            for (String entry : array) {
                Matcher m = pat.matcher(entry);
                if (m.find()) {
                    int ind = Integer.parseInt(m.group(1));
                    String name = m.group(2);
                    // "-" and empty names are free slots and are already set to "".
                    if ("-".equals(name) || TextUtils.isEmpty(name)) {
                        continue;
                    }

                    // A name whose file is gone leaves its slot free; the stored layout is not
                    // rewritten here. Example: ["0:bunny.ati", "1:-", "2:gone.ati"] with gone.ati
                    // missing gives ["bunny.ati", "", ""].
                    if (new File(mInitDir, name).exists()) {
                        mSlots.set(ind, name);
                    } else {
                        Log.e("slot", "no such file: " + name);
                    }

                }
            }
        }

        /**
         * The new slot is stored after the existing ones because the "+" is skipped when
         * serializing. The reload then puts "+" back at the end, right after the new slot.
         */
        private int addSlot() {
            mSlots.add("");
            commitSlotsConfig();
            mAdapter.update();
            // After the reload the list ends with the new slot and then "+", so the new slot is
            // second from the end. Example: eight slots plus "+" make nine entries; after adding
            // there are ten, and the result is 8.
            return mSlots.size() - 2;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ViewGroup.MarginLayoutParams pars = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels; explicit params are set because the views are inflated or
            // created without a parent.
            pars.setMargins(0, 10, 10, 0);

            ViewHolder holder;
            LayoutInflater inf = LayoutInflater.from(getActivity());
            // Settings fixed here, such as the disabled look of free slots or the "+" icon, follow
            // mReadMode and mUnlocked as they were when the holder was created.
            if (viewType == TYPE_FULL) {
                View lay = inf.inflate(R.layout.saved_slot_items, null);
                lay.setLayoutParams(pars);
                FullViewHolder holder1 = new FullViewHolder(lay);
                holder = holder1;
                holder1.mLabel = (TextView) lay.findViewById(R.id.saved_label);
                holder1.mModified = (TextView) lay.findViewById(R.id.modified);
                holder1.mThumb = (ImageView) lay.findViewById(R.id.save_thumb);
                holder1.mMore = (ImageButton) lay.findViewById(R.id.item_more);
            } else if (viewType == TYPE_EMPTY) {
                Button btn = new Button(getActivity());
                // In read mode free slots can't be picked, so they are disabled and drawn faint.
                if (mReadMode) {
                    btn.setEnabled(false);
                    btn.setAlpha(0.2f);
                }
                btn.setBackgroundResource(R.drawable.grey_btn_color);
                btn.setTextColor(getResources().getColor(R.color.light_grey));
                btn.setLayoutParams(pars);
                EmptyViewHolder holder1 = new EmptyViewHolder(btn);
                holder = holder1;
                holder1.mBtn = btn;
            } else {
                View root = inf.inflate(R.layout.slots_plus, null);
                Button btn = (Button) root.findViewById(R.id.slots_plus);
                // The locked icon marks that pressing "+" leads to the buy screen instead of
                // adding a slot.
                Drawable dr = getResources().getDrawable(mUnlocked ? R.drawable.white_plus : R.drawable.locked_white_plus);
                btn.setCompoundDrawables(dr, null, null, null);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // While locked the buy screen is started for a result, which brings
                        // control back through onActivityResult.
                        if (!mUnlocked) {
                            Intent i = Market.startBuyActivity("");
                            startActivityForResult(i, 0);
                        } else {
                            addSlot();
                        }
                    }
                });
                AddViewHolder holder1 = new AddViewHolder(root);
                holder = holder1;
                holder1.mBtn = btn;

                // Read mode hides the add row only when unlocked; while locked it stays visible as
                // the way to the buy screen.
                if (mReadMode && mUnlocked) {
                    root.setVisibility(View.GONE);
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof EmptyViewHolder) {
                final EmptyViewHolder h = (EmptyViewHolder) viewHolder;
                // Labels are 1-based: position 0 shows "- 1 -".
                h.mBtn.setText("- " + (position + 1) + " -");
                h.mBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallback != null) {
                            mCallback.onSlotClick(position);
                        }
                    }
                });
            } else if (viewHolder instanceof FullViewHolder) {
                final FullViewHolder h = (FullViewHolder) viewHolder;

                Bitmap thumbBm = null;
                final String saveName = mSlots.get(position);
                // The cache lookup avoids opening the archive on every bind.
                if (mCachedBitmaps.containsKey(saveName)) {
                    thumbBm = mCachedBitmaps.get(saveName);
                }
                final File archFile = new File(mInitDir, saveName);

                if (thumbBm == null) {
                    try {
                        thumbBm = ZipUtils.getBitmap(archFile, "thumb.png");
                        mCachedBitmaps.put(saveName, thumbBm);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On a read error a blank square of CustomUnitIO.THUMB_SIZE is shown; it
                        // is not cached, so the next bind tries the archive again.
                        thumbBm = Bitmap.createBitmap(CustomUnitIO.THUMB_SIZE, CustomUnitIO.THUMB_SIZE, Bitmap.Config.RGB_565);
                    }
                }

                h.mThumb.setImageBitmap(thumbBm);
                // The date comes from the file's modification time and is shown in the device's
                // short date format.
                Date date = new Date(archFile.lastModified());
                String fdate = DateFormat.getDateFormat(getActivity()).format(date);

                h.mModified.setText(getString(R.string.saved_date) + " " + fdate);
                // The label is the file name without its .ati extension.
                h.mLabel.setText(saveName.replace(".ati", ""));

                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallback != null) {
                            mCallback.onItemClick(position, saveName);
                        }
                    }
                });

                // The More menu with delete and copy is offered only in read mode; otherwise its
                // button is removed from the cell.
                if (mReadMode) {
                    h.mMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showMoreContextMenu(h.mMore, saveName);
                        }
                    });
                } else {
                    h.mMore.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Pops up a two-item menu at anchor; the action ids 0 and 1 given to the items are what
         * the listener switches on to delete or copy name.
         */
        private void showMoreContextMenu(View anchor, final String name) {
            QuickAction quickAction = new QuickAction(getActivity());
            quickAction.setAnimStyle(4);
            ActionItem deleteItem = new ActionItem(0, getString(R.string.delete), null);
            quickAction.addActionItem(deleteItem);

            ActionItem copyItem = new ActionItem(1, getString(R.string.copy), null);
            quickAction.addActionItem(copyItem);

            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    switch (actionId) {
                        case 0: {
                            delete(name);
                            break;
                        }
                        case 1: {
                            copy(name);
                            break;
                        }
                    }
                }
            });
            quickAction.show(anchor);
        }

        private void delete(String fname) {

            // Builds the scene-prefixed item name, e.g. "bunny.ati" becomes "@:bunny", the form
            // that extractSceneName and extractOwnName in UnitDrawingScene split.
            String itemName = "@:" + fname.replace(".ati", "");
            Log.w(TAG, "Deleting " + itemName);

            // if item is in use, duplicate it to _ro folder
            boolean isUsed = Stuff.sSceneInterface.isItemInUse(itemName);
            // If the copy below fails, the method stops with an error toast before anything is
            // deleted.
            if (isUsed) {
                Log.w(TAG, "Item " + itemName + " is in use");
                try {
                    FileUtils.copyFile(new File(AppStatic.CUSTOM_ITEMS_DIR, fname),
                            new File(AppStatic.CUSTOM_ITEMS_DIR_RO, fname), true);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The slot is then found by file name, cleared and the layout saved; fname must be in
            // mSlots for indexOf to find a real slot.
            new File(mInitDir, fname).delete();
            onSlotChanged(mSlots.indexOf(fname), "");
        }

        /**
         * Picks the target slot before asking for a name: the first free slot, else a new one when
         * unlocked, else the buy screen is opened and nothing is copied.
         */
        private void copy(final String sourceName) {

            int availableIndex = -1;
            for (int i=0; i<mSlots.size(); i++) {
                String val = mSlots.get(i);
                // The "+" entry is not empty, so it is never picked as a target.
                if (TextUtils.isEmpty(val)) {
                    availableIndex = i;
                    break;
                }
            }

            if (availableIndex == -1 && mUnlocked) {
                availableIndex = addSlot();
            }

            if (availableIndex == -1) {
                startActivityForResult(Market.startBuyActivity(""), 0);
                return;
            }

            // Default name for the prompt: "bunny.ati" suggests "bunny_copy"; the .ati extension
            // is added back in perform.
            String newOwnName = sourceName.replace(".ati", "") + "_copy";

            final int index = availableIndex;
            CommonDialog.askForInput(newOwnName, new CommonDialog.PromptDialogCallback() {
                @Override
                public void perform(String s) {
                    doCopy(sourceName, s + ".ati", index);
                }
                @Override
                public boolean hasWarning(String s) {
                    // Warns when a file with the entered name already exists in the folder.
                    return new File(mInitDir, s + ".ati").exists();
                }
            },SlotsFragment.this.getActivity(), "Copy name", false);
        }

        /**
         * Writes the copy and only then fills the slot; any failure is printed and leaves the slot
         * and layout unchanged.
         */
        private void doCopy(String srcFname, String dstFname, int dstIndex) {
            try {
                UnitDrawingScene.copyItem(mInitDir.getAbsolutePath(), srcFname, dstFname);
                onSlotChanged(dstIndex, dstFname);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mSlots.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Free slots ("") are EMPTY, the "+" entry is ADD and any other name is FULL.
            String item = mSlots.get(position);
            return TextUtils.isEmpty(item) ? TYPE_EMPTY : PLUS_SUB.equals(item) ? TYPE_ADD : TYPE_FULL;
        }

        class EmptyViewHolder extends ViewHolder {

            Button mBtn;

            public EmptyViewHolder(View itemView) {
                super(itemView);
            }
        }

        class FullViewHolder extends ViewHolder {

            TextView mLabel;
            TextView mModified;
            ImageView mThumb;
            ImageButton mMore;

            public FullViewHolder(View itemView) {
                super(itemView);
            }
        }

        class AddViewHolder extends ViewHolder {

            Button mBtn;

            public AddViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
