/*
 * Lists the scene's bone pictures in a RecyclerView, optionally led by an add button that opens
 * FingerPaint for a new picture. Tapping a thumbnail, or choosing the attach item in its menu,
 * adds a point with an edge under the point selected in the EditView and gives that edge the
 * picture. Long-pressing opens FingerPaint on the existing picture. The host calls onCreate, then
 * the view callbacks, then init(), which installs the bone listener and loads the list. The
 * highlight marker travels as a local broadcast that each attached element compares with its own
 * picture id.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quickaction.ActionItem;
import com.quickaction.QuickAction;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

public class BonesGalleryFragment extends Fragment {

    public static final String EXTRA_UPDATE_MARKER_ID = "id";
    public static final String ACTION_UPDATE_MARKER = "update_marker";

    public interface OnBoneListener {
        void onBoneSelected(BonePicture bone);
    }

    public EditView mEditView;
    private RecyclerView mList;
    private OnBoneListener mOnBoneListener;

    BonesAdapter mAdapter;
    /**
     * -1 matches no picture, since constructed pictures get positive ids and the empty picture has
     * 0.
     */
    int mHighlightId = -1;
    /**
     * When true, the adapter drops the add-button header and the element menus drop the copy item.
     */
    public boolean mEditBitmapsOnly = false;
    public boolean mTweaked = false;
    private ImageButton mAddBone;

    /**
     * Needs onCreate to have run, since the adapter is built there.
     */
    public void update() {
        mAdapter.update();
    }

    /**
     * Stores the id for elements bound or attached later, and broadcasts it so already attached
     * elements switch their marker at once. The broadcast manager needs an attached activity.
     */
    public void highlight(int id) {
        mHighlightId = id;

        Intent i = new Intent(ACTION_UPDATE_MARKER);
        i.putExtra(EXTRA_UPDATE_MARKER_ID, id);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    /**
     * One gallery cell with a thumbnail, a highlight marker and a more button, bound to one
     * picture at a time and reused across pictures by the list.
     */
    public static class BonesElement extends RelativeLayout {

        BonePicture mBone;
        ImageView mThumb;
        View mHl;
        ImageButton mMore;
        OnBoneListener mBoneListener;
        BonesGalleryFragment mFrag;
        IntentFilter mFilter = new IntentFilter(ACTION_UPDATE_MARKER);
        /**
         * Copied from the fragment on each bind and read only when the more menu opens.
         */
        boolean mEditBitmapsOnly = false;


        public BonesElement(BonesGalleryFragment hostFrag, OnBoneListener listener) {
            super(hostFrag.getActivity());
            mFrag = hostFrag;
            mBoneListener = listener;

            LayoutInflater.from(mFrag.getActivity()).inflate(R.layout.bones_gallery_elem, this);

            mThumb = (ImageView) findViewById(R.id.item_view);
            mHl = findViewById(R.id.elem_highlight);
            mMore = (ImageButton) findViewById(R.id.bone_more);
        }

        /**
         * Must run before the element is attached, since attaching and the marker receiver both
         * read mBone.
         */
        public void setBone(BonePicture bone) {
            mBone = bone;

            // In portrait the list runs horizontally, so the thumbnail is shown turned 90 degrees
            // in a new bitmap while the stored thumbnail stays as it is.
            if (!EnvUtils.isLandscape()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);

                Bitmap rt = Bitmap.createBitmap( mBone.mThumb , 0, 0,
                        mBone.mThumb.getWidth(), mBone.mThumb.getHeight(), matrix, true);
                mThumb.setImageBitmap(rt);
            } else {
                mThumb.setImageBitmap(mBone.mThumb);
            }

            // The handlers read the mBone field at click time, so they act on whichever picture is
            // currently bound.
            mThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mBoneListener != null) {
                        mBoneListener.onBoneSelected(mBone);
                    }
                }
            });

            mThumb.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    editBone();
                    return true;
                }
            });

            mMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   showMoreContextMenu();
                }
            });

            // A recycled element may come with another bone, so the marker follows the stored id.
            mHl.setVisibility(mFrag.mHighlightId == mBone.mId ? VISIBLE : GONE);
        }

        /**
         * Shows the marker only when the broadcast id equals this element's picture id; a missing
         * extra reads as -1 and hides it.
         */
        private BroadcastReceiver mMarkerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(EXTRA_UPDATE_MARKER_ID, -1) == mBone.mId) {
                    mHl.setVisibility(VISIBLE);
                } else {
                    mHl.setVisibility(GONE);
                }
            }
        };

        // One registration per element while it is shown; one put back from the list's cache
        // without a new bind catches up with the stored id.
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mHl.setVisibility(mFrag.mHighlightId == mBone.mId ? VISIBLE : GONE);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMarkerReceiver, mFilter);
        }

        @Override
        protected void onDetachedFromWindow() {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMarkerReceiver);
            super.onDetachedFromWindow();
        }

        /**
         * Item ids 0, 1 and 2 map to attach, edit and copy in the switch below; copy is left out
         * in bitmaps-only mode.
         */
        private void showMoreContextMenu() {
            QuickAction quickAction = new QuickAction(mFrag.getActivity());
            quickAction.setAnimStyle(4);
            quickAction.addActionItem(new ActionItem(0, mFrag.getString(R.string.attach_edge), null));
            quickAction.addActionItem(new ActionItem(1, mFrag.getString(R.string.edit), null));
            if (!mEditBitmapsOnly) {
                quickAction.addActionItem(new ActionItem(2, mFrag.getString(R.string.copy), null));
            }
            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    switch (actionId) {
                        case 0:
                            if (mBoneListener != null) {
                                mBoneListener.onBoneSelected(mBone);
                            }
                            break;
                        case 1:
                            editBone();
                            break;
                        // After the scene copies the picture, the whole list is reloaded so the
                        // copy gets its own cell.
                        case 2:
                            UnitDrawingScene.getInstance().copy(mBone.mId);
                            mFrag.update();
                            break;
                    }
                }
            });
            quickAction.show(mMore);
        }

        /**
         * Marks the fragment tweaked and opens FingerPaint on this picture's bitmap, pads and id.
         * The length comes from the first edge that uses the picture, so edges of lengths 120 and
         * 80 give 120. When no edge uses the picture, DEFAULT_LEN (100) is used.
         */
        private void editBone() {
            mFrag.mTweaked = true;
            List<EditEdge> used = UnitDrawingScene.getInstance().getEdgesUsingPicture(mBone.mId);
            int length = (used.size() == 0) ? BonePicture.DEFAULT_LEN : used.get(0).getLength();
            Bundle xtrs = SkeletonActivity.packEdgeData(mBone.mBitmap, mBone.mXPad, mBone.mYPad, mBone.mId, length);
            Intent intent = new Intent(mFrag.getActivity(), FingerPaint.class);
            intent.putExtra(FingerPaint.EXTRA_EDGE_BUNDLE, xtrs);
            mFrag.startActivity(intent);
        }
    }

    /**
     * Keeps its own snapshot of the scene's pictures, refreshed only by update(). Unless
     * bitmaps-only mode is on, position 0 is the add-button header and every picture sits one
     * position later.
     */
    private class BonesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LinkedList<BonePicture> mBones = new LinkedList<>();
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        /**
         * Rebuilds the snapshot and rebinds every cell, so it is the call to make after the
         * scene's pictures change.
         */
        public void update() {
            mBones.clear();
            mBones.addAll(UnitDrawingScene.getInstance().getBonesPictures());
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final RecyclerView.ViewHolder vh;
            // Each element keeps the bone listener current at its creation; the element's null
            // checks cover one created before init() set it.
            if (viewType == TYPE_ITEM) {
                BonesElement elem = new BonesElement(BonesGalleryFragment.this, mOnBoneListener);
                ViewHolder holder = new ViewHolder(elem);
                holder.mBoneElement = elem;
                vh = holder;
            } else if (viewType == TYPE_HEADER) {
                boolean land = EnvUtils.isLandscape();
                // In landscape the list runs vertically, so the button spans the full width and is
                // 80 scaled units tall. In portrait this is reversed.
                mAddBone.setLayoutParams(new ViewGroup.LayoutParams(land ? ViewGroup.LayoutParams.MATCH_PARENT : ScrProps.scale(80),
                        land ? ScrProps.scale(80) : ViewGroup.LayoutParams.MATCH_PARENT));
                // The single add button inflated in onViewCreated is reused, which works because
                // there is only one header position.
                vh = new HeaderHolder(mAddBone);
            } else {
                // Only the two types returned by getItemViewType reach this point.
                throw new RuntimeException();
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            // The header needs no binding, since its click handler was set when it was inflated.
            if (viewHolder instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder) viewHolder;
                holder.mBoneElement.setBone(getItem(i));
                holder.mBoneElement.mEditBitmapsOnly = mEditBitmapsOnly;
            }
        }

        @Override
        public int getItemCount() {
            // For example, 3 pictures give 4 positions with the header and 3 without.
            return mBones.size() + (mEditBitmapsOnly ? 0 : 1);
        }

        private boolean isPositionHeader(int position) {
            return !mEditBitmapsOnly && position == 0;
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
        }

        private BonePicture getItem(int position) {
            // With the header, position 2 maps to mBones.get(1); in bitmaps-only mode it maps to
            // mBones.get(2).
            return mEditBitmapsOnly ? mBones.get(position) : mBones.get(position - 1);
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            ImageButton mBtn;
            public HeaderHolder(View itemView) {
                super(itemView);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            BonesElement mBoneElement;
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new BonesAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FrameLayout root = new FrameLayout(getActivity());
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mList = new RecyclerView(getActivity());

        // Landscape gives a vertical list and portrait a horizontal one, matching the thumbnail
        // rotation and the header sizing.
        mList.setLayoutManager(new LinearLayoutManager(getActivity(),
                EnvUtils.isLandscape() ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
        mList.setAdapter(mAdapter);

        root.addView(mList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return root;
    }

    /**
     * Must follow onCreate, since it loads the adapter, and precede creation of the list's
     * elements, since they copy mOnBoneListener.
     */
    public void init(EditView editView) {
        mEditView = editView;
        mOnBoneListener = new OnBoneListener() {

            @Override
            public void onBoneSelected(BonePicture bone) {
                EditPoint sel = mEditView.getSelectedPoint();

                // With no point selected, the vacant points blink twice: on at 0 ms, off at 200,
                // on at 400 and off at 600, ending hidden.
                if (sel == null) {
                    Toast.makeText(getActivity(), getString(R.string.select_point), Toast.LENGTH_LONG).show();

                    Runnable on = new Runnable() {
                        @Override
                        public void run() {
                            mEditView.toggleVacantPoints(true);
                        }
                    };

                    Runnable off = new Runnable() {
                        @Override
                        public void run() {
                            mEditView.toggleVacantPoints(false);
                        }
                    };

                    // The handler posts to the looper of the calling thread, which is the UI
                    // thread for a click.
                    Handler h = new Handler();

                    h.postDelayed(on, 0);
                    h.postDelayed(off, 200);

                    h.postDelayed(on, 400);
                    h.postDelayed(off, 600);

                } else {
                    // A point with an edge is added under the selected one, and the edge found
                    // above the new point takes the default length 100 and this picture.
                    mTweaked = true;
                    EditPoint point = mEditView.unit().addPointWithEdge(sel);
                    EditEdge edge = mEditView.unit().getUpperEdgeOf(point);

                    edge.setLength(BonePicture.DEFAULT_LEN);
                    edge.setPictureId(bone.mId);
                    // Redraws so the new edge and its picture show at once.
                    mEditView.invalidate();
                }
            }
        };

        mAdapter.update();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The header built in onCreateViewHolder reads mAddBone, so it has to be assigned here
        // before the list lays out its cells.
        mAddBone = (ImageButton) LayoutInflater.from(getActivity()).inflate(R.layout.colorful_img_btn, null);
        mAddBone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike editBone, no bitmap is sent, only the default length and the id that the
                // next constructed picture will take.
                Intent i = new Intent(getActivity(), FingerPaint.class);
                Bundle xtrs = new Bundle();
                xtrs.putInt(FingerPaint.EXTRA_EDGE_LENGTH, BonePicture.DEFAULT_LEN);
                xtrs.putInt(FingerPaint.EXTRA_EDGE_ID, BonePicture.nextId());
                i.putExtra(FingerPaint.EXTRA_EDGE_BUNDLE, xtrs);
                startActivity(i);
            }
        });
        mList.setAdapter(mAdapter);
    }

    /**
     * Only sets the flag. The adapter counts positions from it on its next query, and cells pick
     * it up when rebound.
     */
    public void setBitmapsOnlyMode() {
        mEditBitmapsOnly = true;
    }
}
