/*
 * Shows a dialog with a grid of background thumbnails and turns the chosen background into a
 * custom archive sized to the current scene, then announces it with a local broadcast. The list of
 * backgrounds is fetched on a worker thread through updateAsync and handed to the main thread by
 * mUpdateHandler. Thumbnails come from a static cache shared by every instance, and
 * mMessageReceiver refreshes the grid on that cache's broadcast action while the fragment is
 * resumed. A thumbnail tap goes through processBgAsync, while gallery and drawing results return
 * through onActivityResult. The gallery, pack and embedded paths read the current scene's size
 * from the app's SceneManager, so a scene must be set first.
 */
package ru.prinoto.stickman.background;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.AsyncLruCache;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.BitmapUtils;
import ru.prinoto.stickman.utils.IntentConnections;

public class BgChooserFragment extends DialogFragment {

    private static final String TAG = "BgChooserFragment";

    private RecyclerView mList;
    private GridLayoutManager mGridLayoutManager;
    private ProgressBar mEmptyView;
    private SceneManager mSceneManager = StickmanApp.sInstance.mSceneManager;
    private final BackgroundsAdapter mAdapter = new BackgroundsAdapter();
    /**
     * Edge length in pixels of each grid cell and of the stub bitmap, scaled for the screen; the
     * pre-draw listener divides the view width by it to get the column count.
     */
    private static final int THUMB_SIZE = ScrProps.scale(90);
    private int mColumnNum = 3;
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on PICK_IMG and
     * DRAW_IMG.
     */
    public static int PICK_IMG = 1, CROP_IMG = 2, MOVE_IMG = 3, DRAW_IMG = 4, EDIT_IMG = 5;

    private static final int DELETE = 0, EDIT = 1, COPY = 2;
    /**
     * Bound to the looper of the thread that builds the fragment, so the adapter list is swapped
     * only there: the list is replaced whole by the one update sends, never mutated, and then the
     * progress bar is hidden.
     */
    private Handler mUpdateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            mAdapter.mBgs = (List<String>) message.obj;
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);
            return true;
        }
    });
    public static final String ACTION_ITEM_BROADCAST = "frag_bgs_thumbs";

    /**
     * Static, so loaded thumbnails outlive the dialog, keyed by background string; a capacity of
     * Integer.MAX_VALUE leaves size bounded only by memory, and the action string passed in is the
     * same one mMessageReceiver is registered for.
     */
    private static AsyncLruCache<String, Bitmap> sThumbsCache =
            new AsyncLruCache<String, Bitmap>(Integer.MAX_VALUE, ACTION_ITEM_BROADCAST) {

                // One transparent THUMB_SIZE square shared as the stub for every key and as the
                // fallback when loading fails, so a cell always gets a bitmap.
                Bitmap mStubBitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE,
                        Bitmap.Config.ARGB_8888);
                {
                    mStubBitmap.eraseColor(Color.TRANSPARENT);
                }

                // Loads the real thumbnail; an IOException yields the transparent stub, so a
                // broken background shows an empty cell instead of failing the cache.
                @Override
                public Bitmap createValue(String key) {
                    // can be heavy!
                    Bitmap b;
                    try {
                        b = BackgroundData.getThumb(key);
                    } catch (IOException e) {
                        e.printStackTrace();
                        b = mStubBitmap;
                    }
                    return b;
                }

                @Override
                public Bitmap createStub(String key) {
                    return mStubBitmap;
                }
            };

    /**
     * On each cache broadcast, rebinds every cell so cached thumbnails replace stubs, and hides
     * the progress bar.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                mEmptyView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout attributes from XML are not applied
        // against a container.
        return inflater.inflate(R.layout.bg_chooser_fragment, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mEmptyView = (ProgressBar) view.findViewById(R.id.bg_chooser_progress);
        // The spinner shows only while the static cache is empty; reopening the dialog after
        // thumbnails were cached skips it.
        mEmptyView.setVisibility(sThumbsCache.size() == 0 ? View.VISIBLE : View.GONE);

        // The grid starts with mColumnNum columns (3) until the first pre-draw pass knows the real
        // width.
        mList = new RecyclerView(getActivity());
        mGridLayoutManager = new GridLayoutManager(getActivity(), mColumnNum);
        mList.setLayoutManager(mGridLayoutManager);
        mList.setAdapter(mAdapter);

        final FrameLayout cont = (FrameLayout) view.findViewById(R.id.rv_cont);
        cont.addView(mList, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Runs once, before the first draw, when the width is known. Example: with THUMB_SIZE 180
        // and width 1000, columns = 5, gap = 100, so 50 px padding on each side centres the grid.
        // Returning false cancels this frame so the next one uses the new span count.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mColumnNum = view.getWidth() / THUMB_SIZE;
                int gap = view.getWidth() % THUMB_SIZE;
                int pad = gap / 2;
                cont.setPadding(pad, 0, pad, 0);
                mGridLayoutManager.setSpanCount(mColumnNum);
                mAdapter.notifyDataSetChanged();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
        getDialog().setTitle(R.string.choose_bg);

        // Opens the raster drawing screen; its result arrives under DRAW_IMG.
        view.findViewById(R.id.bg_draw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = IntentConnections.drawRasterBackground();
                startActivityForResult(i, DRAW_IMG);
            }
        });
        view.findViewById(R.id.bg_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeOwnBg();
            }
        });
    }

    /**
     * do not call if scene is not set
     */
    private void makeOwnBg() {
        // The analytics event is logged before the picker opens; the chosen image comes back under
        // PICK_IMG.
        Analytics.event("bg", "make_own", "");
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, PICK_IMG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receives cache broadcasts only while resumed; the registration is paired with the
        // unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mMessageReceiver, new IntentFilter(ACTION_ITEM_BROADCAST));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Does not call super, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // nothing to save really
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // If the selection didn't work
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Gallery path runs decoding and archive writing on the main thread; a null result means
        // processAlbumsBg already showed an error toast, and the dialog stays open.
        if (requestCode == PICK_IMG) {
            final String bg = processAlbumsBg(data.getData());
            if (bg != null) {
                updateAsync();
                selectedBgBroadcast(bg);
                dismiss();
            }
        } else if (requestCode == DRAW_IMG) {
            // The drawing screen returns a zip path and a name; for name "sky" the zip is copied
            // to CUSTOM_BG_DIR/sky.zip and announced as "usermade:sky". A copy failure is only
            // logged, leaving the dialog open without a toast, while missing extras or a missing
            // file show the error toast.
            String zipPath = data.getStringExtra("path");
            String name = data.getStringExtra("name");
            if (zipPath != null && new File(zipPath).exists() && name != null) {
                try {
                    FileUtils.copyFile(zipPath, StickmanApp.CUSTOM_BG_DIR + "/" + name + ".zip", true);
                    updateAsync();
                    selectedBgBroadcast("usermade:" + name);
                    dismiss();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The lock here is held only while starting the thread; overlapping refreshes are serialized
     * by update being synchronized on the same adapter object.
     */
    public void updateAsync() {
        synchronized (mAdapter) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.update();
                }
            }).start();
        }
    }

    /**
     * mBgs is loaded as a whole on a worker thread. mUpdateHandler puts it in place on the main
     * thread and notifies the observers at once.
     */
    class BackgroundsAdapter extends RecyclerView.Adapter<BackgroundsAdapter.ViewHolder>  {
        /**
         * Empty until the first update, so the grid shows no items before then.
         */
        private List<String> mBgs = new LinkedList<String>();

        public BackgroundsAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each cell is a bare ImageView, and mThumb refers to the item view itself.
            ImageView view = new ImageView(getActivity());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewHolder h = new ViewHolder(view);
            h.mThumb = view;

            return h;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            final String bgString = getItem(position);
            // The cache returns the stub or the real bitmap; when a real one arrives later, the
            // broadcast triggers a rebind.
            Bitmap thumb = sThumbsCache.get(bgString);

            viewHolder.mThumb.setImageBitmap(thumb);

            // New layout params on every bind pin each cell to THUMB_SIZE with 5 px margins on
            // each side.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(THUMB_SIZE,
                    THUMB_SIZE);
            lp.setMargins(5, 5, 5, 5);
            viewHolder.mThumb.setLayoutParams(lp);

            // The listener is replaced on every bind, so it captures the key of the position now
            // shown.
            viewHolder.mThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processBgAsync(bgString);
                    Analytics.event("bg", "pick", bgString);
                }
            });

        }

        /**
         * Synchronized so concurrent refresh threads query getAllBackgrounds one at a time; the
         * result is posted to mUpdateHandler, not assigned here, so the adapter list changes only
         * on the handler's thread.
         */
        public synchronized void update() {
            mUpdateHandler.obtainMessage(0, SceneManager.getAllBackgrounds()).sendToTarget();
        }

        public String getItem(int position) {
            return mBgs.get(position);
        }

        @Override
        public int getItemCount() {
            return mBgs.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Shows a modal progress dialog while a worker converts embedded and pack backgrounds into
     * scene-sized custom archives; other types are sent unchanged. The handler is created on the
     * calling thread, and its message closes both the progress dialog and the chooser.
     */
    private void processBgAsync(final String bgString) {
        final ProgressDialog pd = ProgressDialog.show(getActivity(), null,
                getString(R.string.preparing));
        final Handler h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                pd.dismiss();
                BgChooserFragment.this.dismiss();
                return true;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String toSend = bgString;
                if (BackgroundData.getBgType(bgString) == BackgroundData.BG_TYPE.BG_EMBEDDED) {
                    toSend = processEmbeddedBg(bgString);
                } else if (BackgroundData.getBgType(bgString) == BackgroundData.BG_TYPE.BG_PACK) {
                    toSend = processPackBg(bgString);
                }
                // Dismissal is queued before the broadcast is sent from the worker thread.
                h.sendEmptyMessage(0);
                selectedBgBroadcast(toSend);
            }
        }).start();
    }

    /**
     * Ensures that the external pack is put in custom assets dir with custom
     * bitmap name. To be called in background thread
     */
    private String processPackBg(String bgString) {

        // The archive name encodes the scene size, so one pack used at different sizes gets
        // separate archives. Example: scene name "park", own name "night", 800x480 gives
        // "park_night_800x480" and returns "usermade:park_night_800x480".
        final int width = mSceneManager.getCurrentScene().mSize.w;
        final int height = mSceneManager.getCurrentScene().mSize.h;

        String sceneName = Scene.extractSceneName(bgString);
        String ownName = Scene.extractOwnName(bgString);

        String rastName = sceneName + '_' + ownName + '_' + width + 'x' + height;
        String fullname = "usermade:" + rastName;

        // If an archive of that name exists, nothing is copied and the existing name is reused;
        // after a fresh copy the entry is fetched from BackgroundBitmapsHeap while still on the
        // worker thread.
        if (!BackgroundUtils.customBgArchivePresent(rastName)) {
            BackgroundUtils.copyArchiveToCustomsDir(BackgroundData.pathToExternalPackZip(bgString),
                    rastName, true);
            BackgroundBitmapsHeap.getInstance().get(fullname);
        }

        return fullname;

    }

    /**
     * Ensures that the embedded bitmap is matched with custom size. To be called
     * in background thread
     */
    private String processEmbeddedBg(String bgString) {

        final int width = mSceneManager.getCurrentScene().mSize.w;
        final int height = mSceneManager.getCurrentScene().mSize.h;

        String sceneName = Scene.extractSceneName(bgString);
        String ownName = Scene.extractOwnName(bgString);

        String rastName = sceneName + '_' + ownName + '_' + width + 'x' + height;
        String fullname = "usermade:" + rastName;

        // Vector backgrounds are rasterized from bg.svg at the scene size, raster ones are loaded
        // from bg.png in assets at that size; the bitmap is stored as a PNG archive and put in the
        // heap under the full name.
        if (!BackgroundUtils.customBgArchivePresent(rastName)) {
            Bitmap result;
            if (BackgroundData.isVector(bgString)) {
                String pathToSvg = BackgroundData.makePathToOwn(sceneName, ownName) + "/bg.svg";
                result = BitmapUtils.rasterizeSvgBg(pathToSvg, width, height);
            } else {
                String pathToBitmapInAssets = BackgroundData.makePathToOwn(sceneName, ownName) + "/bg.png";
                result = BitmapUtils.getReasonableBitmapFromAssets(pathToBitmapInAssets, width, height, Bitmap.Config.ARGB_8888);
            }

            BackgroundUtils.wrapBitmapIntoArchive(result, rastName, true,
                    Bitmap.CompressFormat.PNG);
            BackgroundBitmapsHeap.getInstance().put(fullname, result);
        }

        return fullname;

    }

    /**
     * Wraps the image behind the external URI into a custom background archive
     */
    private String processAlbumsBg(Uri imageUri) {
        // Called from onActivityResult on the main thread.
        final int width = mSceneManager.getCurrentScene().mSize.w;
        final int height = mSceneManager.getCurrentScene().mSize.h;
        final String result;

        Bitmap bm = BitmapUtils.getReasonableBitmap(imageUri, width, height,
                Bitmap.Config.ARGB_8888);
        if (bm == null) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            result = null;
        } else {
            // A millisecond timestamp string names the archive; the bitmap goes into the heap
            // before the JPEG archive is written, and the value returned by wrapBitmapIntoArchive
            // is what the caller treats as success (non-null) or failure.
            String name = "" + System.currentTimeMillis();
            BackgroundBitmapsHeap.getInstance().put("usermade:" + name, bm);
            result = BackgroundUtils.wrapBitmapIntoArchive(bm, name, false, Bitmap.CompressFormat.JPEG);
        }

        return result;

    }

    /**
     * Is fired when the user finally made his choice
     *
     * @param bg background string as used by ru.prinoto.stickman.units.BackgroundData
     */
    private static void selectedBgBroadcast(String bg) {
        // Static and using the application instance, so it can be called from a worker thread
        // after the fragment is dismissed; the background string is nested in a bundle under
        // EXTRA_BG_BUNDLE.
        Intent i = new Intent(BgAnimatorActivity2.ACTION_BG);
        Bundle extras = new Bundle();
        extras.putString(BgAnimatorActivity2.EXTRA_BG_STRING, bg);
        i.putExtra(BgAnimatorActivity2.EXTRA_BG_BUNDLE, extras);
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(i);
    }

}
