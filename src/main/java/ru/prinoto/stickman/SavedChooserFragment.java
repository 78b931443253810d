/*
 * Shows saved scene archives in a RecyclerView grid. Each ".ats" file in SAVED_DIR whose name does
 * not start with "~" gets a thumbnail read from inside the archive and kept in an LruCache. A tap
 * opens the scene in MainActivity. A long press tags the row with its position and opens the host
 * activity's context menu, which calls back into getNameByPosition, openSceneByName and
 * deleteScene. The list is rescanned whenever the local broadcast ACTION_SAVED arrives;
 * deleteScene sends it, and the receiver is registered from onCreate to onDestroy.
 */
package ru.prinoto.stickman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SavedChooserFragment extends Fragment {
    
    public static final String ACTION_SAVED = "action_saved";
    
    static final int OPEN = 0;
    static final int DELETE = 1;
    static final int SHARE = 2;

    /**
     * Read once when the class loads, through StickmanApp.sInstance, so the application instance
     * must already be set before this class is first used.
     */
    private static final int THUMB_WIDTH = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_width);
    private static final int THUMB_HEIGHT = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_height);

    private RecyclerView mList;
    /**
     * Created with the fragment, and its constructor scans the directory, so the list exists
     * before any view does.
     */
    private ScenesAdapter mAdapter = new ScenesAdapter();
    private GridLayoutManager mGridLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime rather than its view's, so broadcasts keep
        // rescanning the list even while the view is gone.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mMsgReceiver, new IntentFilter(SavedChooserFragment.ACTION_SAVED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mMsgReceiver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new RecyclerView(getActivity());
        return mList;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        final int columns;
        if (EnvUtils.isTablet()) {
          columns = 2;
        } else {
          columns = 1;
        }

        // Phone portrait gives 1 column, phone landscape 2, tablet portrait 2, tablet landscape 3.
        int spanCount = EnvUtils.isLandscape() ? (columns + 1) : columns;
        mGridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        mList.setLayoutManager(mGridLayoutManager);
        mList.setAdapter(mAdapter);

        // center the grid once the view width is known
        view.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
              @Override
              public boolean onPreDraw() {
                // Parsed as (width % THUMB_WIDTH) / 2. For example, width 1080 and THUMB_WIDTH 400
                // leave 280 spare pixels, which gives 140 on each side.
                int gridPadding = view.getWidth() % THUMB_WIDTH / 2;
                mList.setPadding(gridPadding, 0, gridPadding, 0);
                mAdapter.notifyDataSetChanged();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                // The listener removes itself so it runs only once, and returning false skips this
                // draw so the next one uses the new padding.
                return false;
              }
            }
        );
    }

    class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {

        /**
         * File names still include ".ats", in whatever order File.list returns them.
         */
        private List<String> mScenes = new LinkedList<String>();

        /**
         * With the default sizeOf each entry counts as 1, so at most 100 bitmaps are kept, keyed
         * by scene name without ".ats". create runs on a cache miss.
         */
        private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(100) {

            // One shared blank bitmap at thumbnail size is returned whenever reading an archive
            // throws IOException.
            private Bitmap mStub = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ALPHA_8);

            @Override
            protected Bitmap create(String key) {
                Bitmap bitmap;
                File archFile = new File(StickmanApp.getSaveArchiveName(key));
                try {
                    // Prefers thumb_big.png when the archive contains it, and falls back to
                    // thumb.png otherwise.
                    if (ZipUtils.hasFile(archFile.getAbsolutePath(), "thumb_big.png"))
                      bitmap = ZipUtils.getBitmap(archFile, "thumb_big.png");
                    else
                      bitmap = ZipUtils.getBitmap(archFile, "thumb.png");
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap = mStub;
                }
                return bitmap;
            }
        };

        ScenesAdapter() {
            update();
        }

        public void update() {
            // The list is rebuilt from scratch, so entries for deleted files disappear.
            mScenes.clear();

            File dir = new File(StickmanApp.SAVED_DIR);
            String[] files = dir.list(new FilenameFilter() {
              @Override
              public boolean accept(File dir, String filename) {
                return filename.endsWith(".ats") && !filename.startsWith("~");
              }
            });

            // File.list returns null when the directory is missing or cannot be read; this becomes
            // an empty list.
            if (files == null)
              files = new String[] {};

            mScenes.addAll(Arrays.asList(files));
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
          View rootlay = LayoutInflater.from(getActivity()).inflate(R.layout.saved_scenes_new, null);
          ViewHolder h = new ViewHolder(rootlay);
          h.mThumb = (ImageView) rootlay.findViewById(R.id.save_thumb);
          h.mName = (TextView) rootlay.findViewById(R.id.saved_label);
          return h;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
          // The name without ".ats" is used as the label, as the cache key and to build the path
          // that a tap opens.
          final String name = SavedChooser.extractArchiveName(getItem(position));
          viewHolder.mName.setText(name);

          viewHolder.mThumb.setScaleType(ImageView.ScaleType.FIT_XY);
          // A cache miss decodes from the zip on the UI thread during binding.
          viewHolder.mThumb.setImageBitmap(mCache.get(name));

          File archFile = new File(StickmanApp.getSaveArchiveName(name));
          Date date = new Date(archFile.lastModified());
          String textDate = DateFormat.getDateFormat(StickmanApp.sInstance).format(date);

          viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
              // The bound position is stored so the host activity can read it as the menu group
              // id.
              view.setTag(position);
              getActivity().registerForContextMenu(view);
              getActivity().openContextMenu(view);
              return true;
            }
          });

          viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              openSceneByName(name);
            }
          });

        }

        public String getItem(int position) {
            return mScenes.get(position);
        }

        @Override
        public int getItemCount() {
            return mScenes.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }

            ImageView mThumb;
            TextView mName;
        }
    }

    @NonNull
    static String extractArchiveName(String aName) {
        // Like SavedChooser.extractArchiveName, this removes every ".ats" in the name.
        return aName.replace(".ats", "");
    }
    
    public String getNameByPosition(int pos) {
        // Returns the raw file name, including ".ats".
        return mAdapter.getItem(pos);
    }
    
    public void openSceneByName(String name) {
        // Expects a name without the extension; getSaveArchiveName adds the directory and
        // extension.
        openSceneByPath(StickmanApp.getSaveArchiveName(name));
    }
    
    public void openSceneByPath(String path) {
        Intent i = new Intent(getActivity(), MainActivity.class);
        i.putExtra(MainActivity.EXTRA_LOAD_PATH, path);
        startActivity(i);
    }
    
    /**
     * Expects the file name with ".ats". Every saved-scenes grid is rescanned (through
     * ACTION_SAVED, as TabLandingActivity's tabs each hold one) whether or not the delete
     * succeeded.
     */
    public void deleteScene(String name) {
      new File(StickmanApp.SAVED_DIR + "/" + name).delete();
      LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(new Intent(ACTION_SAVED));
    }
    
    public void share(String name) {

        String fullpath = StickmanApp.getSaveArchiveName(extractArchiveName(name));
        String temppath = StickmanApp.TEMP_IMAGES_DIR + "/" + name;
        
        File targ = new File(temppath);
        try {
            targ.createNewFile();
            IOUtils.copy(new FileInputStream(new File(fullpath)), new FileOutputStream(targ));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/x-zip-compressed");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Animating Touch Saved");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "extra text");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + temppath));
        startActivity(Intent.createChooser(emailIntent, "Send the file to developers"));

    }
    
    /**
     * Initialized with the fragment instance, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Rescans SAVED_DIR and redraws the grid after each ACTION_SAVED broadcast.
            if (mAdapter != null) {
                mAdapter.update();
            }
        }
    };
    
}
