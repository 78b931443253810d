/*
 * Shows the brush palette as a grid. Custom colours stored in shared preferences come first, then
 * a fixed set of defaults, and a final null slot drawn as a plus sign. Tapping a colour selects it
 * and broadcasts it through FingerPaint, while the plus slot asks for the colour picker. Newly
 * created colours arrive on a local broadcast, are added to the preference set, and the list is
 * rebuilt and the new colour selected. The column count and cell size are worked out from the
 * screen when the view is built, and the receiver is registered in onCreate and removed in
 * onDestroy.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

public class PaletteFragment extends Fragment {

    public static final String ACTION_COLOR_CREATED = "color_created_broadcast";
    public static final String COLOR_CREATED_EXTRA = "color_created";

    private static final String CUSTOM_COLORS_PREFS = "custom_colors";

    public int mCurrentColor;

    private View mRoot;
    private RecyclerView mGrid;
    private ColorAdapter mAdapter;

    /**
     * Starts at 3 columns on tablets and 2 otherwise; the constructor and onCreateView may replace
     * it.
     */
    private int FIXED_COUNT = EnvUtils.isTablet() ? 3 : 2;

    /**
     * Static, so every palette instance shares the cell width last computed in onCreateView; the
     * value 1 applies until then.
     */
    private static int THUMB_WIDTH = 1;

    private SharedPreferences mPrefs;

    public PaletteFragment() {
        FIXED_COUNT = EnvUtils.isPortPhone() ? 5 : FIXED_COUNT;
        // mPrefs must be set before the adapter is built, because the adapter's constructor calls
        // update(), which reads it.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
        mAdapter = new ColorAdapter();
    }

    /**
     * Inner adapter for a grid view
     *
     */
    private class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {

        private List<Integer> mColors = new LinkedList<>();

        private String mDefaultColors[] = new String[]{
                //reds, oranges and yellows
                "#FF0000", "#FF0033", "#FF7AAF",
                "#FF6600", "#FF8B3D", "#FFAF7A",
                "#FFCC00", "#FFD83D", "#FFE47A",
                //greens
                "#009900", "#00994D", "#00D600",
                //cyans, blues and purples
                "#00FFB3", "#00CCFF", "#7AE4FF",
                "#3D3DFF", "#0080FF", "#7A7AFF",
                "#9900FF", "#B13DFF", "#CA7AFF",
                //greys and white
                "#333333", "#525252", "#707070",
                "#C2C2C2", "#E0E0E0", "#FFFFFF", };

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mImg;
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
        private ColorAdapter() {
            update();
            // Selects the first entry: the first stored custom colour, or #FF0000 when there is
            // none. It is never the null slot, because that is appended last after the defaults.
            mCurrentColor = mColors.get(0);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imv = new ImageView(getActivity());
            ViewHolder holder = new ViewHolder(imv);
            holder.mImg = imv;
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            ImageView imv = viewHolder.mImg;
            imv.setScaleType(ImageView.ScaleType.CENTER);

            Integer item = mColors.get(position);
            // The null entry is the trailing "add colour" cell: it gets a plus icon and a
            // transparent background instead of a swatch.
            if (item == null) {
                imv.setImageResource(R.drawable.small_plus);
                imv.setBackgroundColor(0);
            } else {
                int color = item;
                imv.setBackgroundColor(color);
                if (mCurrentColor == color) {
                    imv.setImageResource(R.drawable.color_selected);
                } else {
                    imv.setImageBitmap(null);
                }

                imv.setMinimumWidth(THUMB_WIDTH);
                // Height is two thirds of the width in integer math, so a 93-pixel cell is 62
                // pixels tall.
                imv.setMinimumHeight(THUMB_WIDTH * 2/3);
            }

            imv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Integer oitem = mColors.get(position);
                    // Tapping the plus cell only asks for the picker; the new colour comes back
                    // later through mColorCreatedReceiver.
                    if (oitem == null) {
                        FingerPaint.broadcastOpenColorPicker();
                    } else {
                        mCurrentColor = oitem;
                        FingerPaint.broadcastColorSelected(mCurrentColor);
                        // A full refresh is needed because the checkmark moves from the old cell
                        // to the new one.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * Rebuilds the list from scratch in a fixed order: stored customs, then defaults, then the
         * null plus slot.
         */
        private void update() {
            mColors = new LinkedList<>();
            // Stored customs come out in whatever order the returned set iterates.
            Set<String> customs = mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>());
            for (String custom : customs) {
                // Colours are stored as signed decimal ARGB ints, so opaque red 0xFFFF0000 is kept
                // as "-65536", which parseInt reads back.
                mColors.add(Integer.parseInt(custom));
            }
            for (String def : mDefaultColors) {
                // The defaults have no alpha digits, so parseColor makes them fully opaque.
                mColors.add(Color.parseColor(def));
            }
            mColors.add(null);
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            // The count includes the trailing plus cell.
            return mColors.size();
        }
    }

    private BroadcastReceiver mColorCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_COLOR_CREATED.equals(intent.getAction())) {
                int color = intent.getIntExtra(COLOR_CREATED_EXTRA, 0);
                // 0, the default when the extra is missing, is never stored. The colour still
                // becomes current and is broadcast below.
                if (color != 0) {
                    // copy: the set returned by SharedPreferences must not be modified
                    Set<String> colors = new HashSet<String>(mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>()));
                    // Because it is a set, creating a colour that is already stored adds nothing
                    // new.
                    colors.add(""+color);
                    // commit writes synchronously, so the update() that follows sees the new
                    // colour.
                    mPrefs.edit().putStringSet(CUSTOM_COLORS_PREFS, colors).commit();
                    mAdapter.update();
                }
                mCurrentColor = color;
                FingerPaint.broadcastColorSelected(mCurrentColor);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).registerReceiver(mColorCreatedReceiver, new IntentFilter(ACTION_COLOR_CREATED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorCreatedReceiver);
    }

    /**
     * Moves the checkmark without sending a selection broadcast, unlike a tap on a cell.
     */
    public void setCurrentColor(int color) {
        mCurrentColor = color;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.palette, null);

        mGrid = new RecyclerView(getActivity());
        ((FrameLayout)mRoot.findViewById(R.id.rv_container)).addView(mGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mGrid.setAdapter(mAdapter);

        int palettePadding = (int) getResources().getDimension(R.dimen.palette_padding);

        if (!EnvUtils.isLandscape()) {
            // Outside landscape the column count becomes the screen width divided by the scaled
            // 100-unit cell, using integer division.
            FIXED_COUNT = ScrProps.screenWidth/ScrProps.scale(100);
        }

        int paletteWidth = (int) getResources().getDimension(R.dimen.palette_width);
        // Cell width is the palette's inner width shared across the columns: width 300, padding 10
        // and 3 columns give 93.
        THUMB_WIDTH = (paletteWidth - 2 * palettePadding) / FIXED_COUNT;

        GridLayoutManager gman = new GridLayoutManager(getActivity(), FIXED_COUNT);
        mGrid.setLayoutManager(gman);

        return mRoot;
    }
}
