/*
 * Runs the skeleton editor screen. It wires a row of buttons to an EditView that edits the unit
 * held in the shared UnitDrawingScene, and keeps a BonesGalleryFragment highlighting the picture
 * of the selected point's edge. The intent's action chooses at start whether to load a file or
 * template or to begin a new unit. Later load requests and new bone pictures arrive through a
 * local broadcast receiver that is registered in onCreate and removed in onDestroy. Save, preview
 * and reset write the scene to .ati files in the custom items directory through CustomUnitIO.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.snackbar.SnackBar;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.util.Random;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.utils.SaveDialog;

public class SkeletonActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * These action and extra keys are shared by launching intents and local broadcasts.
     * ACTION_LOAD is matched both in onCreate and in mMessageReceiver, and both routes go through
     * processLoad.
     */
    public static final String ACTION_LOAD = "load";
    public static final String ACTION_NEW = "new";
    public static final String ACTION_NEW_BONEPIC = "bonepic";
    public static final String EXTRA_LOAD_PATH = "load_path";
    public static final String EXTRA_TEMP_DIR = "temp_dir";
    public static final String EXTRA_LOAD_TEMPLATE = "load_template";
    public static final String EXTRA_EDIT_BITMAPS_ONLY = "bitmaps_only";

    /**
     * Held from construction. Several methods instead fetch the scene again with
     * UnitDrawingScene.getInstance().
     */
    private UnitDrawingScene mDrawingScene = UnitDrawingScene.getInstance();

    private Button mAdd;
    private Button mReset;
    private DrawerLayout mDrawerLayout;

    private ImageButton mUndo;
    private ImageButton mUp;
    private ImageButton mDown;
    private Button mSave;
    private ImageButton mDelete;
    private Button mPreview;
    private ImageButton mProps;

    private ImageButton mOpenSidebar;

    private EditView mEditor;
    private BonesGalleryFragment mBonesFragment;

    /**
     * Directory for saved, undo-snapshot and preview .ati files. It is assigned in onCreate only
     * after the initial load has run; the initial load does not use it.
     */
    private File mInitDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrProps.initialize(this);
        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.skeleton);
        mEditor = (EditView) findViewById(R.id.editor_view);
        mAdd = (Button) findViewById(R.id.add_edge);
        mOpenSidebar = (ImageButton) findViewById(R.id.open_sidebar);

        mUndo = (ImageButton) findViewById(R.id.editor_undo);
        mUp = (ImageButton) findViewById(R.id.editor_move_up);
        mDown = (ImageButton) findViewById(R.id.editor_move_down);
        mReset = (Button) findViewById(R.id.editor_reset);
        mDelete = (ImageButton) findViewById(R.id.editor_delete_node);
        mSave = (Button) findViewById(R.id.editor_save);
        mPreview = (Button) findViewById(R.id.editor_preview);
        mProps = (ImageButton) findViewById(R.id.editor_node_props);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.editor_drawer_layout);

        mAdd.setOnClickListener(this);
        mOpenSidebar.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        mUp.setOnClickListener(this);
        mDown.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mPreview.setOnClickListener(this);
        mProps.setOnClickListener(this);
        mReset.setOnClickListener(this);

        mReset.setTypeface(Fonts.getTypeface(true));
        mPreview.setTypeface(Fonts.getTypeface(true));
        mSave.setTypeface(Fonts.getTypeface(true));

        // The callback reads mBonesFragment only when a selection event fires, and that field is
        // assigned a few lines below.
        mEditor.setOnSelectedCallback(new EditView.SelectedCallback() {
            @Override
            public void onUnselected() {
                mBonesFragment.highlight(-1);
                updateButtons();
            }
            @Override
            public void onSelected(EditPoint point) {
                // A base point has no upper edge to take a picture id from, so the highlight is
                // cleared with -1, the same value used on unselect.
                if (point.isBase()) {
                    mBonesFragment.highlight(-1);
                } else {
                    mBonesFragment.highlight(mEditor.unit().getUpperEdgeOf(point).getPictureId());
                }
                updateButtons();
            }
        });

        mBonesFragment = (BonesGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.bones_list);
        // The fragment is initialised with the editor before any load, so the update() calls made
        // by the load paths reach a prepared fragment.
        mBonesFragment.init(mEditor);

        // Only ACTION_LOAD and ACTION_NEW change the scene here. Any other action keeps whatever
        // the shared scene already holds.
        if (ACTION_LOAD.equals(getIntent().getAction())) {
            processLoad(getIntent());
        } else if (ACTION_NEW.equals(getIntent().getAction())) {
            reset();
        }

        // Failures while centering are only logged, so the screen still opens.
        try {
            mEditor.moveUnitToCenter();
            mEditor.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true consumes every touch on the button panel, so touches on its gaps do not
        // reach the views beneath it.
        findViewById(R.id.editor_main_btns).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        updateButtons();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEW_BONEPIC);
        filter.addAction(ACTION_LOAD);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        // Sets the static directory that packEdgeData writes bitmaps into. Without this extra, the
        // previous static value stays in effect.
        if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
            BitmapUtils.sUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
        }
        mInitDir = new File(AppStatic.CUSTOM_ITEMS_DIR);

        boolean bmOnly = getIntent().getBooleanExtra(EXTRA_EDIT_BITMAPS_ONLY, false);
        // Bitmaps-only mode hides the delete and properties buttons; INVISIBLE keeps their layout
        // space. Reset is disabled and dimmed to 35% opacity.
        if (bmOnly) {
            mEditor.mEditBitmapsOnly = true;
            mBonesFragment.setBitmapsOnlyMode();
            mDelete.setVisibility(View.INVISIBLE);
            mProps.setVisibility(View.INVISIBLE);

            mReset.setEnabled(false);
            mReset.setAlpha(0.35f);
        }
    }

    /**
     * A path extra takes precedence over a template extra. With neither extra present, nothing is
     * loaded.
     */
    private void processLoad(Intent intent) {
        if (intent.hasExtra(EXTRA_LOAD_PATH)) {
            doLoad(intent.getStringExtra(EXTRA_LOAD_PATH));
        } else if (intent.hasExtra(EXTRA_LOAD_TEMPLATE)) {
            doLoadTemplate(intent.getStringExtra(EXTRA_LOAD_TEMPLATE));
        }
    }

    /**
     * The move buttons ask the unit whether the selected point's upper edge can change order in
     * each direction. Delete is disabled for the base point. Undo follows the scene's history.
     */
    private void updateButtons() {
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        EditPoint selected = mEditor.getSelectedPoint();
        if (selected == null) {
            mUp.setEnabled(false);
            mDown.setEnabled(false);
            mDelete.setEnabled(false);
            mProps.setEnabled(false);
        } else {
            EditEdge edge = unit.getUpperEdgeOf(selected);
            mUp.setEnabled(unit.canMoveOrder(edge, true));
            mDown.setEnabled(unit.canMoveOrder(edge, false));
            mDelete.setEnabled(!selected.isBase());
            mProps.setEnabled(true);
        }
        mUndo.setEnabled(UnitDrawingScene.getInstance().hasUndo());
    }

    @Override
    public void onClick(View v) {
        // Every branch falls through to the invalidate and updateButtons calls at the end, so no
        // branch redraws or refreshes buttons on its own.
        EditUnit unit = mEditor.unit();
        if (v.getId() == R.id.add_edge) {
            // Adds a horizontal 100-unit segment from (50,50) to (150,50); only its end point gets
            // a random id. writeUndo runs before the add, so an undo returns to the unit without
            // the new edge.
            FreeEdge freeEdge = new FreeEdge();
            EditPoint start = new EditPoint(50f, 50f);
            EditPoint end = new EditPoint(150f, 50f);
            end.setId(new Random().nextInt());
            freeEdge.setPoints(start, end);
            mEditor.writeUndo();
            unit.mFreeEdges.add(freeEdge);
        } else if (v.getId() == R.id.open_sidebar) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else if (v.getId() == R.id.editor_undo){
            mDrawingScene.undo();
            // The selection is cleared after undo instead of being kept on a point from the
            // replaced state.
            mEditor.resetSelection();
        } else if (v.getId() == R.id.editor_move_up) {
            // The move buttons are disabled while nothing is selected (see updateButtons), so the
            // active edge comes from the current selection.
            EditEdge active = mEditor.getActiveEdge();
            unit.doMoveOrder(active, true);
        } else if (v.getId() == R.id.editor_move_down) {
            EditEdge active = mEditor.getActiveEdge();
            unit.doMoveOrder(active, false);
        } else if (v.getId() == R.id.editor_save) {
            // readyToSave needs at least two points. Below that, only a toast is shown and no
            // dialog opens.
            if (readyToSave()) {
                showSaveDialog();
                mDrawerLayout.closeDrawers();
            } else {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.editor_delete_node) {
            mEditor.deleteSelected();
        } else if (v.getId() == R.id.editor_preview) {
            if (readyToSave()) {
                mDrawerLayout.closeDrawers();
                preview();
            } else {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.editor_node_props) {
            editSelectedPoint();
            mDrawerLayout.closeDrawers();
        } else if (v.getId() == R.id.editor_reset) {
            // With two or more points, a snapshot is saved first so the snackbar can offer to
            // restore it. The reset itself happens in every case.
            if (readyToSave()) {
                regret();
            }
            reset();
            mDrawerLayout.closeDrawers();
        }
        mEditor.invalidate();
        updateButtons();
    }

    /**
     * Clears the shared scene and the editor, refreshes the gallery, then centers the emptied
     * unit.
     */
    private void reset() {
        UnitDrawingScene.getInstance().reset();
        mEditor.reset();
        mBonesFragment.update();
        mEditor.moveUnitToCenter();
    }

    /**
     * Writes the current scene, without a thumbnail, to the NAME_UNDO .ati file in mInitDir. If
     * the write fails, it logs and returns before showing the snackbar, so no undo is offered,
     * while the caller still resets.
     */
    private void regret() {
        final String path;
        try {
            path = new File(mInitDir, CustomUnitIO.NAME_UNDO + ".ati").getAbsolutePath();
            CustomUnitIO.save(UnitDrawingScene.getInstance(), path, CustomUnitIO.NAME_UNDO, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The snackbar stays for 5000 ms. Its action reloads the snapshot through doLoad, which is
        // why path is final for the listener.
        new SnackBar.Builder(this)
                .withMessage(getString(R.string.was_reset))
                .withBackgroundColorId(R.color.sb__snack_bkgnd)
                .withActionMessage(getString(R.string.undo).toUpperCase())
                .withDuration((short) 5000)
                .withOnClickListener(new SnackBar.OnMessageClickListener() {
                    @Override
                    public void onMessageClick(Parcelable token) {
                        doLoad(path);
                    }
                })
                .withVisibilityChangeListener(new SnackBar.OnVisibilityChangeListener() {
                    @Override
                    public void onShow(int stackSize) {
                    }
                    @Override
                    public void onHide(int stackSize) {
                    }
                })
                .withStyle(SnackBar.Style.CONFIRM)
                .show();
    }

    /**
     * The editor is reset before loading into the shared scene. An exception is logged and
     * reported by toast, leaving the scene as far as loading got.
     */
    private void doLoad(String loadPath) {
        try {
            mEditor.reset();
            CustomUnitIO.loadItemFromPath(loadPath, UnitDrawingScene.getInstance());
            mBonesFragment.update();
            mEditor.moveUnitToCenter();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Template names are resolved against TEMPLATES_DIR. On non-tablets the loaded unit is scaled
     * by 0.6, so a 100-unit edge becomes 60, and the gallery is refreshed after scaling. Scaling
     * runs even if doLoad failed.
     */
    private void doLoadTemplate(String name) {
        doLoad(new File(AppStatic.TEMPLATES_DIR, name).getAbsolutePath());
        if (!EnvUtils.isTablet()) {
            UnitDrawingScene.getInstance().scale(0.6f);
            mBonesFragment.update();
        }
    }

    /**
     * Opens the slot picker in write mode. An empty slot goes straight to SaveDialog; an occupied
     * slot asks for confirmation first. Both routes use the same onSaveNameSelected callback.
     */
    private void showSaveDialog() {

        final SlotsFragment slotsFrag = new SlotsFragment();
        slotsFrag.mReadMode = false;

        final SaveDialog.OnNameSelected onSaveNameSelected = new SaveDialog.OnNameSelected() {
            @Override
            public void onNameSelected(String name, int slotNumber) {
                try {
                    // The file is named after the chosen name in mInitDir: the name hero becomes
                    // hero.ati. A thumbnail of THUMB_SIZE is rendered from the editor.
                    String fname = name + ".ati";
                    String path = new File(mInitDir, fname).getAbsolutePath();
                    CustomUnitIO.save(UnitDrawingScene.getInstance(), path,
                            name, mEditor.makeThumb(CustomUnitIO.THUMB_SIZE));
                    Toast.makeText(SkeletonActivity.this,
                            getString(R.string.item_saved) + " " + name,
                            Toast.LENGTH_LONG).show();

                    slotsFrag.onSlotChanged(slotNumber, fname);
                    // The result carries "@:" plus the name under "load". Clearing both tweak
                    // flags lets onBackPressed close without asking.
                    setResult(RESULT_OK, new Intent().putExtra("load", "@:" + name));

                    mBonesFragment.mTweaked = false;
                    mEditor.mTweaked = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SkeletonActivity.this, R.string.save_error, Toast.LENGTH_LONG).show();
                }
            }
        };

        SlotsFragment.OnSlotClickListener itemClickListener = new SlotsFragment.OnSlotClickListener() {
            @Override
            public void onItemClick(final int slotNumber, String fname) {
                // Overwriting an occupied slot needs an OK. Cancel only dismisses the warning.
                AlertDialog.Builder builder = new AlertDialog.Builder(SkeletonActivity.this);
                builder.setMessage("Warning! Overriding");
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SaveDialog.show(SkeletonActivity.this,
                                        mInitDir,
                                        onSaveNameSelected, null, slotNumber);
                            }
                        });
                builder.setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onSlotClick(final int slotNumber) {
                SaveDialog.show(SkeletonActivity.this,
                        mInitDir, onSaveNameSelected,
                        null, slotNumber);

            }
        };

        slotsFrag.setup(mInitDir, itemClickListener, false);
        slotsFrag.show(getFragmentManager(), "slots");

    }

    /**
     * super is not called, so FragmentActivity writes nothing, including view and fragment state,
     * into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is not saved
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_NEW_BONEPIC.equals(intent.getAction())) {
                // Decodes a mutable ARGB_8888 bitmap from the file written by packEdgeData. The
                // bundle keys read here match the ones that method puts. A missing edge_id gives
                // -1, and missing pads give 0.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inMutable = true;

                Bundle xtrs = intent.getBundleExtra("edge_bundle");
                String path = xtrs.getString("path");

                Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
                int ypad = xtrs.getInt("ypad", 0);
                int xpad = xtrs.getInt("xpad", 0);
                xtrs.getInt("edge_length", 0);
                int edgeId = xtrs.getInt("edge_id", -1);

                // After the scene takes the new picture, the gallery is refreshed, the unit's
                // assets are updated, and the editor redraws.
                mDrawingScene.updateBonePicture(SkeletonActivity.this, edgeId, bitmap, xpad, ypad);
                mBonesFragment.update();
                UnitDrawingScene.getInstance().unit().updateAssets();
                mEditor.invalidate();
            } else if (ACTION_LOAD.equals(intent.getAction())) {
                processLoad(intent);
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Writes the bitmap to a file named edge_data under BitmapUtils.sUtilDir and returns the path
     * with the numbers. The receiver expects this bundle under the "edge_bundle" extra of an
     * ACTION_NEW_BONEPIC broadcast.
     */
    public static Bundle packEdgeData(Bitmap bitmap, int xpad, int ypad, int id, int length) {
        Bundle xtrs = new Bundle();
        String path = BitmapUtils.saveTo(bitmap, BitmapUtils.sUtilDir, "edge_data");
        xtrs.putString("path", path);
        xtrs.putInt("edge_length", length);
        xtrs.putInt("xpad", xpad);
        xtrs.putInt("ypad", ypad);
        xtrs.putInt("edge_id", id);
        return xtrs;
    }

    /**
     * Saves the scene with a thumbnail to the NAME_PREVIEW .ati file. It then starts ItemPreview
     * by explicit class name in the stickman package, passing the path. Failures are only logged.
     */
    private void preview() {
        try {
            String path = new File(mInitDir, CustomUnitIO.NAME_PREVIEW + ".ati").getAbsolutePath();
            CustomUnitIO.save(UnitDrawingScene.getInstance(), path, CustomUnitIO.NAME_PREVIEW, mEditor.makeThumb(CustomUnitIO.THUMB_SIZE));
            Intent i = new Intent();
            i.setClassName(STICKMAN_PACKAGE, STICKMAN_PACKAGE + ".ItemPreview");
            i.putExtra("path", path);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used both as the package name and as the prefix of the preview activity's class name.
     */
    private static String STICKMAN_PACKAGE = "ru.prinoto.stickman";

    /**
     * Does nothing when no point is selected. Dismissing the dialog redraws the editor so edited
     * properties show.
     */
    private void editSelectedPoint() {
        EditPoint sel = mEditor.getSelectedPoint();
        if (sel != null) {
            EditPointDialog dial = new EditPointDialog(this, sel);
            dial.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mEditor.invalidate();
                }
            });
            dial.show();
        }
    }

    /**
     * Save, preview and the reset snapshot all use this two-point minimum.
     */
    private boolean readyToSave() {
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        return unit.mPoints.size() >= 2;
    }


    @Override
    public void onBackPressed() {
        // When either the gallery or the editor is tweaked, the default back handling runs only if
        // askClosingConfirmation returns false.
        if (mBonesFragment.mTweaked || mEditor.mTweaked) {
            if (!CommonDialog.askClosingConfirmation(this, "skeleton")) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

}
