/*
 * Runs a finger-drawing screen. onCreate picks a mode from the launching Intent's extras, loads
 * any starting bitmap into a FingerDrawView, and restores the brush color, width and opacity saved
 * in SharedPreferences. ControlsWidget gets a reference to this activity. The public onClick
 * methods change the view's draw mode and paint. Static helpers send local broadcasts, which two
 * receivers with different lifetimes handle. Apply goes through doCreate, which saves a
 * background, a rigid item or an edge, chosen by mBackground and mResultType, then sets the result
 * and finishes. The view's undo history is carried across configuration changes as the retained
 * non-configuration instance.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.TipDialog;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import ru.prinoto.stickman.editor2.VectorCropActivity;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.utils.Constants;

public class FingerPaint extends Activity {

	public enum DRAW_MODE {
		BRUSH, FILL, ERASE, SQUARE, CIRCLE, MOVE, BITMAP
	}

	public enum RESULT_TYPE {
		RIGID_ITEM, EDGE
	}

	/**
	 * Stays RIGID_ITEM unless processEditEdge switches it to EDGE; doCreate reads it only when
	 * mBackground is false.
	 */
	private RESULT_TYPE mResultType = RESULT_TYPE.RIGID_ITEM;
	private FingerDrawView mDrawView;
	private ControlsWidget mControls;
	private SharedPreferences mPrefs;
	private String mMeta;
	private RelativeLayout mColorContainer;
	private LinearLayout mPaletteContainer;
	private ImageButton mOpenBrushSettings;
	private ImageButton mCloseBrushSettings;
	private PaletteFragment mPaletteFragment;
	private PickerFragment mPickerFragment;
	private SeekBar mSeekBorder;
	private SeekBar mSeekOpacity;
	private FullscreenHint mHint;
	/**
	 * Set by processNewBg (and so by plain drawing) and by processEditBg; when true, doCreate
	 * takes the background branch whatever mResultType holds.
	 */
	boolean mBackground;

	private static final String CURRENT_COLOR_PREFS = "last_color";
	private static final String CURRENT_WIDTH_PREFS = "last_width";
	private static final String CURRENT_OPACITY_PREFS = "last_opacity";

	/**
	 * Id from the edge bundle, default 0; copied into the saved edge and into the bundle sent to
	 * the crop screen.
	 */
	private int mEdgeId;

	public static final String EXTRA_EDGE_BUNDLE = "edge_bundle";
	public static final String EXTRA_EDIT_RIGID_ITEM = "edit_item";
	public static final String EXTRA_EDIT_BG = "edit_bg";
	public static final String EXTRA_TEMP_DIR = "temp_dir";
	public static final String EXTRA_BG = "draw_bg";
	public static final String EXTRA_EDGE_LENGTH = "edge_length";
	public static final String EXTRA_EDGE_ID = "edge_id";
	public static final String EXTRA_META = "meta";
	public static final String EXTRA_PATH = "path";

	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_XPAD = "xpad";
	public static final String EXTRA_YPAD = "ypad";
	/**
	 * Same key text as EXTRA_PATH. This one is read from the edge bundle, while EXTRA_PATH is
	 * written into result Intents.
	 */
	public static final String EXTRA_BM_PATH = "path";

	public static final String ACTION_VECTOR_CUT = "vector_cut";
	public static final String ACTION_BG_COLOR = "bg_color";
	public static final String ACTION_COLOR_CHANGED = "color_changed";
	public static final String ACTION_PICK_NEW_COLOR = "new_color";

	public static final String EXTRA_BG_COLOR = "bg_color_extra";
	public static final String EXTRA_COLOR_CHANGED = "color_changed_extra";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScrProps.initialize(this);
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.fingerpaint);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_BG_COLOR);
		filter.addAction(ACTION_VECTOR_CUT);

		// Registered here and removed in onDestroy, so vector-cut and background-color broadcasts
		// still arrive while another activity covers this one.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

		mDrawView = new FingerDrawView(this);
		FrameLayout frame = (FrameLayout) findViewById(R.id.raster_frame);
		FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		frame.addView(mDrawView, pars);

		mControls = (ControlsWidget) findViewById(R.id.finger_controls);
		mControls.mFingerpaint = this;

		mColorContainer = (RelativeLayout) findViewById(R.id.color_container);
		mPaletteContainer = (LinearLayout) findViewById(R.id.palette_cont);

		mOpenBrushSettings = (ImageButton) findViewById(R.id.open_brush_sett);
		mOpenBrushSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openBrushPanel();
				updateBrushPanel();
			}
		});

		mCloseBrushSettings = (ImageButton) findViewById(R.id.close_brush_sett);
		mCloseBrushSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeBrushPanel();
			}
		});

		mHint = (FullscreenHint) findViewById(R.id.fs_hint);

		// The extras set the mode even after a configuration change; a retained history then
		// replaces the picture they loaded.
		Object history = getLastNonConfigurationInstance();
		// The first extra present wins, in this order; with none of them the screen behaves
		// exactly like a new background.
		if (getIntent().hasExtra(EXTRA_EDIT_RIGID_ITEM)) {
			processEditItem();
		} else if (getIntent().hasExtra(EXTRA_EDIT_BG)) {
			processEditBg();
		} else if (getIntent().hasExtra(EXTRA_EDGE_BUNDLE)) {
			processEditEdge(getIntent().getBundleExtra(EXTRA_EDGE_BUNDLE));
		} else if (getIntent().hasExtra(EXTRA_BG)) {
			processNewBg();
		} else {
			processPlainDrawing();
		}
		if (history != null) {
			mDrawView.setHistory((LinkedList) history);
		}

		// Sets a static field, so the directory stays in effect for every later user of
		// BitmapUtils in the process, not just this screen.
		if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
			BitmapUtils.sUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
		}

		// Null when the caller sent no meta; doCreate returns it only when non-empty.
		mMeta = getIntent().getStringExtra(EXTRA_META);

		mPaletteFragment = new PaletteFragment();
		mPickerFragment = new PickerFragment();

		// Only the palette is attached; the picker instance is kept and shown as a dialog on
		// demand.
		getFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();

		mSeekBorder = (SeekBar) findViewById(R.id.seek_brush_width);
		mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDrawView.mDrawDemoLine = false;
				mDrawView.invalidate();
				mPrefs.edit().putInt(CURRENT_WIDTH_PREFS, seekBar.getProgress()).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mDrawView.mDemoText = getString(R.string.brush_size);
				mDrawView.mDrawDemoLine = true;
				mDrawView.invalidate();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires on user drags and on the programmatic setProgress below.
				onWidthChanged(progress);
			}
		});

		mSeekOpacity = (SeekBar) findViewById(R.id.seek_brush_opacity);
		mSeekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDrawView.mDrawDemoLine = false;
				mDrawView.invalidate();
				mPrefs.edit().putInt(CURRENT_OPACITY_PREFS, seekBar.getProgress()).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mDrawView.mDemoText = getString(R.string.brush_opacity);
				mDrawView.mDrawDemoLine = true;
				mDrawView.invalidate();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				onOpacityChanged(progress);
			}
		});

		// Runs after the mode handlers above have set mHideBg on the controls.
		mControls.init();

		// Must be assigned before onColorChanged, which writes to mPrefs; the seek-bar stop
		// handlers also use it, but only on later user touches.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
		int color = mPrefs.getInt(CURRENT_COLOR_PREFS, Color.parseColor("#ff9a10"));
		mPaletteFragment.setCurrentColor(color);
		onColorChanged(color);

		int width = mPrefs.getInt(CURRENT_WIDTH_PREFS, mSeekBorder.getMax() / 3);
		// setProgress does not notify the listener when the value is unchanged, so onWidthChanged
		// is also called directly to apply the width in every case.
		mSeekBorder.setProgress(width);
		onWidthChanged(width);

		int progress = mPrefs.getInt(CURRENT_OPACITY_PREFS, mSeekOpacity.getMax());
		mSeekOpacity.setProgress(progress);
		onOpacityChanged(progress);

		closeBrushPanel();

		Analytics.screenView("fingerpaint");

		if (PrefUtils.isCancelled("fingerpaint.tools")) {
			return;
		}

		// The tip shows only on the launch where the returned count is exactly 3. Closing it
		// cancels the key, so later launches return at the isCancelled check above.
		int tries = PrefUtils.increment("fingerpaint.tools");
		if (tries == 3) {
			TipDialog d = new TipDialog() {
				@Override
				public int getLayoutId() {
					return R.layout.tip_tools;
				}

				@Override
				public void onClose() {
					PrefUtils.cancel("fingerpaint.tools");
				}
			};
			d.show(getFragmentManager(), "tip");
		}
	}

	/**
	 * Registered in onStart and removed in onStop, so color events are handled only while the
	 * screen is visible.
	 */
	private BroadcastReceiver mFragmentsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_COLOR_CHANGED.equals(intent.getAction())) {
				int color = intent.getIntExtra(EXTRA_COLOR_CHANGED, Color.RED);
				onColorChanged(color);
				// Picking a color while in MOVE mode switches both the tool widget and the view
				// back to the brush, so the new color can be used at once.
				if (mDrawView.mMode == DRAW_MODE.MOVE) {
					mControls.setBrushMode();
					onClickBrush();
				}
				Analytics.event("ui", "brush_color", Integer.toHexString(color));
			} else if (ACTION_PICK_NEW_COLOR.equals(intent.getAction())) {
				openColorPickerDialog(false);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_COLOR_CHANGED);
		filter.addAction(ACTION_PICK_NEW_COLOR);
		// Paired with the unregister in onStop; every start registers again.
		LocalBroadcastManager.getInstance(this).registerReceiver(mFragmentsReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFragmentsReceiver);
	}

	/**
	 * Starts from an empty canvas (null initial bitmap) and keeps the background visible in the
	 * controls.
	 */
	private void processNewBg() {
		mBackground = true;
		mDrawView.mBackground = true;
		mDrawView.setFullInitialBitmap(null);
		mControls.mHideBg = false;
	}

	private void processPlainDrawing() {
		processNewBg();
	}

	/**
	 * A file that fails to decode only shows a toast; the screen stays open on a blank canvas,
	 * still in rigid-item mode.
	 */
	private void processEditItem() {
		String bmpath = getIntent().getStringExtra(EXTRA_EDIT_RIGID_ITEM);
		Bitmap bm = BitmapFactory.decodeFile(bmpath);
		if (bm == null) {
			Toast.makeText(this, "cannot read bitmap", Toast.LENGTH_SHORT).show();
		} else {
			mDrawView.setFullInitialBitmap(bm);
		}

		mControls.mHideBg = true;
	}

	/**
	 * mHideBg is set only when decoding succeeds, so a failed load leaves the background control
	 * in its default state.
	 */
	private void processEditBg() {
		mBackground = true;
		mDrawView.mBackground = true;

		String bmpath = getIntent().getStringExtra(EXTRA_EDIT_BG);
		Bitmap toEdit = BitmapFactory.decodeFile(bmpath);

		if (toEdit == null) {
			Toast.makeText(this, "cannot read bitmap", Toast.LENGTH_SHORT).show();
		} else {
			mDrawView.setFullInitialBitmap(toEdit);
			mControls.mHideBg = true;
		}
	}

	/**
	 * The length is scaled by FingerDrawView.SCALE and truncated by the int cast. Pads are negated
	 * into offsets: xpad 12 and ypad 5 give offsets -12 and -5. An empty or missing path leaves
	 * the working bitmap cleared.
	 */
	private void processEditEdge(Bundle xtrs) {
		mDrawView.mEdgeLength = (int) (xtrs.getInt(EXTRA_EDGE_LENGTH, 100) * FingerDrawView.SCALE);
		mEdgeId = xtrs.getInt(EXTRA_EDGE_ID, 0);
		mResultType = RESULT_TYPE.EDGE;

		mDrawView.clearWorkingBitmap();
		String path = xtrs.getString(EXTRA_BM_PATH);
		if (!TextUtils.isEmpty(path)) {
			Bitmap bm = BitmapFactory.decodeFile(path);
			int xoffset = -xtrs.getInt(EXTRA_XPAD, 0);
			int yoffset = -xtrs.getInt(EXTRA_YPAD, 0);

			mDrawView.setEdgeInitialBitmap(bm, xoffset, yoffset);
		}

		mControls.mHideBg = true;
	}

	/**
	 * Unlike processEditEdge, the length is stored without SCALE, the working bitmap is not
	 * cleared and mResultType is left unchanged. The bitmap is added as a drawing command rather
	 * than set as the initial bitmap.
	 */
	private void processVectorCut(Bundle xtrs) {
		mDrawView.mEdgeLength = xtrs.getInt(EXTRA_EDGE_LENGTH, 100);
		mEdgeId = xtrs.getInt(EXTRA_EDGE_ID, 0);

		String path = xtrs.getString(EXTRA_BM_PATH);
		if (!TextUtils.isEmpty(path)) {
			Bitmap bm = BitmapFactory.decodeFile(path);
			int xoffset = -xtrs.getInt(EXTRA_XPAD, 0);
			int yoffset = -xtrs.getInt(EXTRA_YPAD, 0);

			mDrawView.addBitmapCommand(bm, xoffset, yoffset);
		}
	}

	public void onClickBg() {
		openColorPickerDialog(true);
	}

	private void openColorPickerDialog(boolean bgMode) {
		// The tag check stops the same PickerFragment instance from being shown twice at once.
		if (getFragmentManager().findFragmentByTag("picker") != null) {
			return;
		}
		mPickerFragment.mBgMode = bgMode;
		// The picker starts from the brush color even when it is opened to choose the background
		// color.
		mPickerFragment.setColor(mDrawView.mBrushColor);
		mPickerFragment.show(getFragmentManager(), "picker");
	}

	/**
	 * FILL, BRUSH, SQUARE and CIRCLE each put mBrushColor back on the paint. ERASE and MOVE leave
	 * the paint as it is.
	 */
	public void onClickFill() {
		mDrawView.mMode = DRAW_MODE.FILL;
		mDrawView.mPaint.setColor(mDrawView.mBrushColor);
		updateBrushPanel();
	}

	public void onClickBrush() {
		mDrawView.mMode = DRAW_MODE.BRUSH;
		mDrawView.mPaint.setColor(mDrawView.mBrushColor);
		updateBrushPanel();
	}

	public void onClickErase() {
		mDrawView.mMode = DRAW_MODE.ERASE;
		updateBrushPanel();
	}

	/**
	 * Does not call updateBrushPanel, so the panel keeps the visibility set by the previous tool.
	 */
	public void onClickMove() {
		mDrawView.mMode = DRAW_MODE.MOVE;
	}

	public void onClickSquare() {
		mDrawView.mMode = DRAW_MODE.SQUARE;
		mDrawView.mPaint.setColor(mDrawView.mBrushColor);
		updateBrushPanel();
	}

	public void onClickCircle() {
		mDrawView.mMode = DRAW_MODE.CIRCLE;
		mDrawView.mPaint.setColor(mDrawView.mBrushColor);
		updateBrushPanel();
	}

	public void onClickApply() {
		doCreate();
	}

	public void onClickUndo() {
		mDrawView.undo();
	}

	/**
	 * Sends the stored (already scaled) edge length. The crop result comes back only as an
	 * ACTION_VECTOR_CUT broadcast to mMessageReceiver, not through onActivityResult.
	 */
	public void onClickCut() {
		Intent i = new Intent(this, VectorCropActivity.class);
		Bundle b = new Bundle();
		b.putInt(EXTRA_EDGE_LENGTH, mDrawView.mEdgeLength);
		b.putInt(EXTRA_EDGE_ID, mEdgeId);
		i.putExtra(EXTRA_EDGE_BUNDLE, b);
		startActivity(i);
	}

	private void doCreate() {
		Intent data = null;
		// The edge branch saves but builds no result Intent, so the caller gets RESULT_OK with no
		// data. A rigid item hands back its path itself; a failed save keeps the screen open.
		if (mBackground) {
			data = doCreateBg();
			if (data == null && Constants.sHostApp != Constants.HOST_APP.RIGID) {
				return;
			}
		} else if (mResultType == RESULT_TYPE.RIGID_ITEM) {
			doCreateStaticRigid();
			return;
		} else {
			SaveTools.Edge edge = mDrawView.getEdgeResult();
			edge.mEdgeId = mEdgeId;
			SaveTools.saveStickmanEdge(edge);
		}

		// The meta extra is added only to a result Intent; the plain RESULT_OK path carries no
		// meta.
		if (data != null) {
			setResult(RESULT_OK, data);
			if (!TextUtils.isEmpty(mMeta)) {
				data.putExtra(EXTRA_META, mMeta);
			}
		} else {
			setResult(RESULT_OK);
		}

		finish();
	}

	/**
	 * An IOException returns without a toast or finish, so the screen stays open. A null path
	 * reports RESULT_CANCELED and still finishes.
	 */
	private void doCreateStaticRigid() {
		String path;
		try {
			path = SaveTools.saveRigidItem(mDrawView.getBitmapResult());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (path == null) {
			Toast.makeText(this, R.string.cannot_item, Toast.LENGTH_SHORT)
					.show();
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra(EXTRA_PATH, path);
			setResult(Activity.RESULT_OK, data);
		}

		finish();
	}

	private Intent doCreateBg() {
		Intent data;
		// A null return covers both the RIGID host and a failed save. doCreate ends the RIGID host
		// with a plain RESULT_OK and keeps the screen open after a failed save.
		if (Constants.sHostApp == Constants.HOST_APP.RIGID) {
			data = null;
		} else {
			SaveTools.Bg bg = mDrawView.getBgResult();
			String path;
			try {
				path = SaveTools.saveStickmanBg(bg);
				data = new Intent();
				data.putExtra(EXTRA_PATH, path);
				data.putExtra(EXTRA_NAME, bg.mName);
			} catch (IOException e) {
				Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT)
						.show();
				e.printStackTrace();
				return null;
			}
		}
		return data;
	}

	/**
	 * The progress value is used as the paint alpha unchanged and is also kept in mBrushOpacity
	 * for the view.
	 */
	public void onOpacityChanged(int opacity) {
		mDrawView.mBrushOpacity = opacity;
		mDrawView.mPaint.setAlpha(opacity);
		mDrawView.invalidate();
	}

	/**
	 * Maps progress to a stroke width that is never zero: progress 0 gives (0+2)*1.2 = 2.4,
	 * truncated to 2; progress 10 gives 14.4, truncated to 14.
	 */
	public void onWidthChanged(int width) {
		mDrawView.mBrushWidth = (int) ((width + 2) * 1.2);
		mDrawView.mPaint.setStrokeWidth(mDrawView.mBrushWidth);
		mDrawView.invalidate();
	}

	/**
	 * Saves the color on every call, including the restore in onCreate, so mPrefs must already be
	 * set.
	 */
	public void onColorChanged(int color) {
		mDrawView.mBrushColor = color;
		mDrawView.mPaint.setColor(color);
		mDrawView.invalidate();
		mPrefs.edit().putInt(CURRENT_COLOR_PREFS, color).commit();
	}

	/**
	 * ERASE hides the palette and the opacity bar but keeps the width bar; every other mode shows
	 * both.
	 */
	public void updateBrushPanel() {
		if (mDrawView.mMode == DRAW_MODE.ERASE) {
			mPaletteContainer.setVisibility(View.GONE);
			mSeekOpacity.setVisibility(View.GONE);
		} else {
			mPaletteContainer.setVisibility(View.VISIBLE);
			mSeekOpacity.setVisibility(View.VISIBLE);
		}
	}

	public void openBrushPanel() {
		mColorContainer.setVisibility(View.VISIBLE);
	}

	public void closeBrushPanel() {
		mColorContainer.setVisibility(View.GONE);
	}

	private String doSaveBg(String dir, Bitmap bitmap) throws IOException {
		Bitmap thumb = makeThumb(bitmap);
		String name = "bg" + System.currentTimeMillis();
		File cf = new File(dir, name + ".png");
		File ct = new File(dir, "thumb_" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(cf)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		bitmap.recycle();
		try (FileOutputStream out = new FileOutputStream(ct)) {
			thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		thumb.recycle();
		return name;
	}

	private static Bitmap makeThumb(Bitmap src) {
		int THUMB_SIZE = 256;
		int x = (src.getWidth() - THUMB_SIZE) / 2;
		int y = (src.getHeight() - THUMB_SIZE) / 2;

		return Bitmap.createBitmap(src, x, y, THUMB_SIZE, THUMB_SIZE);
	}

	/**
	 * Back closes the topmost layer first: hint, then brush panel, then the tool widget. Only when
	 * all are closed does the activity finish, with no result set by this method.
	 */
	@Override
	public void onBackPressed() {
		if (mHint.getVisibility() == View.VISIBLE) {
			mHint.hide();
		} else if (mColorContainer.getVisibility() == View.VISIBLE) {
			closeBrushPanel();
		} else if (mControls.isOpen()) {
			mControls.close();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The framework's instance-state saving is skipped entirely; the drawing is carried across
	 * configuration changes only by the retained history below.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * onCreate reads this back with getLastNonConfigurationInstance and casts it to LinkedList.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mDrawView.getHistory();
	}

	@Override
	protected void onDestroy() {
		// Unregister since the activity is about to be closed.

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Handles broadcasts from the crop screen and the background-color helper; mControls.init runs
	 * again after a cut so the widget matches the new drawing state.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_VECTOR_CUT.equals(intent.getAction())) {
				Bundle xtrs = intent.getBundleExtra(EXTRA_EDGE_BUNDLE);
				processVectorCut(xtrs);
				mControls.init();

				Analytics.event("ui", "vector_cut", "");
			} else if (ACTION_BG_COLOR.equals(intent.getAction())) {
				// A missing extra falls back to black.
				int color = intent.getIntExtra(EXTRA_BG_COLOR, Color.BLACK);
				mDrawView.updateBgColor(color);

				Analytics.event("ui", "bg_color", Integer.toHexString(color));
			}

		}
	};

	public static void broadcastColorCreated(int color) {
		// This activity does not register for it; the palette does.
		Intent i = new Intent(PaletteFragment.ACTION_COLOR_CREATED);
		i.putExtra(PaletteFragment.COLOR_CREATED_EXTRA, color);
		LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(i);
	}

	/**
	 * Uses the static context so it can be called without a reference to this activity.
	 * mFragmentsReceiver handles it only between onStart and onStop.
	 */
	public static void broadcastColorSelected(int color) {
		Intent i = new Intent(ACTION_COLOR_CHANGED);
		i.putExtra(EXTRA_COLOR_CHANGED, color);
		LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(i);
	}

	/**
	 * Opens the picker for brush color (bgMode false) through mFragmentsReceiver.
	 */
	public static void broadcastOpenColorPicker() {
		Intent i = new Intent(ACTION_PICK_NEW_COLOR);
		LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(i);
	}

	/**
	 * Handled by mMessageReceiver, which passes the color to the view's updateBgColor.
	 */
	public static void broadcastBgColor(int color) {
		Intent i = new Intent(FingerPaint.ACTION_BG_COLOR);
		i.putExtra(EXTRA_BG_COLOR, color);
		LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(i);
	}

	/**
	 * Points the hint at the tools label. Half the anchor's height is added to both screen
	 * coordinates: an anchor at (40, 100) with height 30 gives (55, 115).
	 */
	public void triggerHint() {
		int[] loc = new int[2];
		View anchor = mControls.findViewById(R.id.tools_string);
		int offset = anchor.getHeight() / 2;
		anchor.getLocationOnScreen(loc);
		loc[0] += offset;
		loc[1] += offset;
		mHint.show(loc);
	}
}
