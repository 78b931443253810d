/*
 * Drives the finger-paint raster editor through its real screens and buttons, then checks the
 * pixels it produces. Helpers send touch strokes, open the brush palette and run queued
 * main-looper work, so each test step sees the effect of the one before. One test starts the
 * editor from the background screen's chooser, saves two coloured strokes and follows the result
 * back into the current scene's background list. The other tests open the editor directly and
 * cover undo, erasing, cutting a picture into the drawing, the background colour picker,
 * rigid-item editing, recreation, a failed save and a zero-length edge.
 */
package ru.prinoto.stickman.editor2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.ScreenTestSetUp.drawn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import roboguice.RoboGuice;

import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.editor2.fingerpaint.FingerDrawView;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.widget2.DemoBezier;
import ru.prinoto.stickman.utils.IntentConnections;

/**
 * Native graphics mode makes drawing really render, so the getPixel checks below see what the
 * strokes put on the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintTest {

	/**
	 * Robolectric holds posted main-thread work until this runs, so clicks that post dialogs,
	 * fragments or results take effect before the next step.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A horizontal stroke at height y, with moves every 50 px; for stroke(v, 50, 250, 100) that is
	 * DOWN at 50, MOVE at 100, 150, 200, 250, then UP at 250, so x = 150 is always on the line.
	 */
	private static void stroke(View v, float x0, float x1, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Stops at x1 or before, so the UP event below is what ends the stroke at x1 when the span
		// is not a multiple of 50.
		for (float x = x0 + 50; x <= x1; x += 50) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y, 0));
	}

	private static FingerDrawView drawView(Activity a) {
		// The drawing view is taken as the first child of the raster frame; the cast fails if the
		// layout puts anything else first.
		return (FingerDrawView) ((ViewGroup) a.findViewById(R.id.raster_frame)).getChildAt(0);
	}

	/** Picks the palette cell at index, as the user does in the brush panel. */
	private static void pickColor(Activity a, int index) {
		// The palette grid only exists while the brush settings panel is open, so the panel is
		// opened and idled before the grid is read.
		a.findViewById(R.id.open_brush_sett).performClick();
		idle();
		// The grid is the first child of the panel's container; index counts its cells in child
		// order.
		ViewGroup grid = (ViewGroup) ((ViewGroup) a.findViewById(R.id.rv_container)).getChildAt(0);
		grid.getChildAt(index).performClick();
		idle();
		// Closing the panel returns touches to the drawing view for the next stroke.
		a.findViewById(R.id.close_brush_sett).performClick();
	}

	@Test
	public void drawTwoStrokesApplyAsBackground() throws Exception {
		// The background screen works on the current scene, so a fresh scene is created and made
		// current before it starts.
		SceneManager sm = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SceneManager.class);
		sm.setCurrentScene(sm.createScene());
		BgAnimatorActivity2 host = Robolectric.buildActivity(BgAnimatorActivity2.class).setup().get();
		host.findViewById(ru.prinoto.stickman.R.id.bg_choose_another).performClick();
		idle();
		// The chooser is the support dialog fragment shown under the tag "bg" once the idle above
		// has run.
		DialogFragment chooser = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("bg");
		chooser.getDialog().findViewById(ru.prinoto.stickman.R.id.bg_draw).performClick();
		// The same intent is reused below to build FingerPaint and later to deliver its result, so
		// the result matches the request.
		Intent draw = shadowOf(host).getNextStartedActivity();

		FingerPaint fp = Robolectric.buildActivity(FingerPaint.class, draw).setup().get();
		idle();
		FingerDrawView v = drawView(fp);
		pickColor(fp, 0);
		stroke(v, 50, 250, 100);
		pickColor(fp, 5);
		stroke(v, 50, 250, 200);
		// Saving finishes the editor only when the background was written, so isFinishing shows
		// the save worked.
		fp.findViewById(R.id.do_create_item).performClick();
		assertTrue(fp.isFinishing());

		final String[] selected = new String[1];
		// The receiver is registered before the result is handed back, since the "bg_changed"
		// broadcast is sent while that result is processed.
		LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				selected[0] = i.getBundleExtra("bg_changed_bundle").getString("bg_string");
			}
		}, new IntentFilter("bg_changed"));
		shadowOf(host).receiveResult(draw, shadowOf(fp).getResultCode(), shadowOf(fp).getResultIntent());
		idle();

		// The saved background is known by the name in the result; the scene refers to it as
		// "usermade:" plus that name.
		String name = shadowOf(fp).getResultIntent().getStringExtra("name");
		assertEquals("usermade:" + name, selected[0]);
		assertTrue(SceneManager.getAllBackgrounds().contains(selected[0]));
		File zip = new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip");
		Bitmap bg = ZipUtils.getBitmap(zip, "bg.png");
		assertNotNull(ZipUtils.getBitmap(zip, "thumb.png"));
		// At y = 100 the first stroke's colour must be on the bitmap, at y = 200 the second's, and
		// the row between them stays opaque white.
		assertEquals(0xFFFF0000, bg.getPixel(150, 100));
		assertEquals(0xFFFFAF7A, bg.getPixel(150, 200));
		assertEquals(0xFFFFFFFF, bg.getPixel(150, 150));
	}

	private static FingerPaint open() {
		// Opens the editor without the background chooser, for tests that only need the drawing
		// screen.
		FingerPaint fp = Robolectric.buildActivity(FingerPaint.class, IntentConnections.drawRasterBackground()).setup().get();
		idle();
		return fp;
	}

	@Test
	public void undoTakesBackTheLastStroke() throws Exception {
		FingerPaint fp = open();
		FingerDrawView v = drawView(fp);
		stroke(v, 50, 250, 100);
		stroke(v, 50, 250, 200);
		// Undo removes only the second stroke; the first keeps the brush's starting colour, since
		// no palette cell was picked.
		fp.findViewById(R.id.raster_undo).performClick();
		Bitmap bm = drawn(v);
		assertEquals(0xFFFF9A10, bm.getPixel(150, 100));
		assertEquals(0xFFFFFFFF, bm.getPixel(150, 200));
	}

	@Test
	public void eraserClearsUnderItsStroke() throws Exception {
		FingerPaint fp = open();
		FingerDrawView v = drawView(fp);
		stroke(v, 50, 250, 100);
		// After the eraser is chosen, a vertical drag down x = 150 from y = 50 to 150 crosses the
		// earlier stroke at (150, 100).
		fp.findViewById(R.id.raster_erase).performClick();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 150, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 150, 0));
		Bitmap bm = drawn(v);
		assertEquals(0xFFFFFFFF, bm.getPixel(150, 100));
		// Left of the eraser's line the stroke is untouched, so only what lay under the eraser was
		// cleared.
		assertEquals(0xFFFF9A10, bm.getPixel(80, 100));
	}

	@Test
	public void cutAShapeOutOfAPictureAndGetItBack() throws Exception {
		FingerPaint fp = open();
		// The long press on the fill button comes before the cut button is clicked, as the user
		// would do it.
		fp.findViewById(R.id.raster_fill).performLongClick();
		fp.findViewById(R.id.raster_cut).performClick();
		Intent cut = shadowOf(fp).getNextStartedActivity();
		VectorCropActivity crop = Robolectric.buildActivity(VectorCropActivity.class, cut).setup().get();
		((DemoBezier) crop.findViewById(R.id.demo_bezier)).mOkay.performClick();
		// Confirming the shape asks for a picture through an ACTION_PICK intent.
		Intent pick = shadowOf(crop).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// A 200x200 single-colour PNG in the utility dir stands for the picture the user picked;
		// its file URI is handed back as the pick result.
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF0000FF);
		File f = new File(StickmanApp.UTIL_DIR, "picture.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
		shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		crop.findViewById(R.id.apply).performClick();
		Intent setup = shadowOf(crop).getNextStartedActivity();
		CroppedSetupActivity cs = Robolectric.buildActivity(CroppedSetupActivity.class, setup).setup().get();
		idle();
		cs.findViewById(R.id.do_create_item).performClick();
		// The setup screen finishing means the cut-out was created; after idling, its pixels must
		// show up in the drawing at (160, 235).
		assertTrue(cs.isFinishing());
		idle();

		Bitmap bm = drawn(drawView(fp));
		assertEquals(0xFF0000FF, bm.getPixel(160, 235));
	}

	@Test
	public void backgroundColourFromThePicker() throws Exception {
		FingerPaint fp = open();
		fp.findViewById(R.id.raster_fill).performLongClick();
		fp.findViewById(R.id.raster_bg).performClick();
		idle();
		// The picker is a framework dialog fragment, not a support one, so it is looked up through
		// getFragmentManager.
		android.app.DialogFragment picker = (android.app.DialogFragment) fp.getFragmentManager().findFragmentByTag("picker");
		View root = picker.getView();
		root.findViewById(R.id.black).performClick();
		// a tap on the wheel's pointer, which black puts at the right end of the ring
		View wheel = root.findViewById(R.id.picker);
		// The point sits 20 px inside the right end of the ring at mid-height; with a 400x300
		// wheel that is x = 200 + 150 - 20 = 330, y = 150.
		float x = wheel.getWidth() / 2 + Math.min(wheel.getWidth(), wheel.getHeight()) / 2 - 20, y = wheel.getHeight() / 2;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// Tapping the pointer applies the colour and closes the picker, and the background takes
		// the chosen black.
		assertNull(fp.getFragmentManager().findFragmentByTag("picker"));
		assertEquals(0xFF000000, drawn(drawView(fp)).getPixel(10, 10));
	}

	@Test
	public void editedRigidItemComesBackAsAnItem() throws Exception {
		Bitmap item = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		item.eraseColor(0xFF00FF00);
		File f = new File(StickmanApp.UTIL_DIR, "item.png");
		item.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
		// The rigid item's path goes in as an extra; saving must give RESULT_OK and a zip whose
		// src.png holds the item's pixels.
		Intent edit = IntentConnections.drawRasterBackground().putExtra(FingerPaint.EXTRA_EDIT_RIGID_ITEM, f.getPath());
		FingerPaint fp = Robolectric.buildActivity(FingerPaint.class, edit).setup().get();
		fp.findViewById(R.id.do_create_item).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(fp).getResultCode());
		File zip = new File(shadowOf(fp).getResultIntent().getStringExtra(FingerPaint.EXTRA_PATH));
		assertEquals(0xFF00FF00, ZipUtils.getBitmap(zip, "src.png").getPixel(50, 50));
	}

	@Test
	public void rotationKeepsTheDrawingAndItsMode() throws Exception {
		ActivityController<FingerPaint> c = Robolectric.buildActivity(FingerPaint.class,
				IntentConnections.drawRasterBackground()).setup();
		stroke(drawView(c.get()), 50, 250, 100);
		// Recreating the activity stands for a rotation; the stroke must survive, and a save
		// afterwards must still give a name.
		c.recreate();
		idle();
		FingerPaint fp = c.get();
		assertEquals(0xFFFF9A10, drawn(drawView(fp)).getPixel(150, 100));
		fp.findViewById(R.id.do_create_item).performClick();
		assertNotNull(shadowOf(fp).getResultIntent().getStringExtra(FingerPaint.EXTRA_NAME));
	}

	@Test
	public void failedBackgroundSaveKeepsTheScreen() throws Exception {
		File notADir = new File(StickmanApp.UTIL_DIR, "plain_file");
		// A plain file is passed as the temp dir, so nothing can be written below it and the save
		// fails.
		notADir.createNewFile();
		File utilDir = BitmapUtils.sUtilDir;
		try {
			FingerPaint fp = Robolectric.buildActivity(FingerPaint.class, IntentConnections.drawRasterBackground()
					.putExtra(FingerPaint.EXTRA_TEMP_DIR, notADir.getPath())).setup().get();
			fp.findViewById(R.id.do_create_item).performClick();
			// On a failed save the editor stays open instead of finishing.
			assertFalse(fp.isFinishing());
		} finally {
			// The static utility dir is put back so the following tests use the normal one
			// whatever this run changed it to.
			BitmapUtils.sUtilDir = utilDir;
		}
	}

	@Test
	public void emptyPictureForAnEdgeWithNoLength() throws Exception {
		Bundle edge = new Bundle();
		// An edge of length 0 must still give a picture that can be saved, so the editor finishes.
		edge.putInt(FingerPaint.EXTRA_EDGE_LENGTH, 0);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FingerPaint.class)
				.putExtra(FingerPaint.EXTRA_EDGE_BUNDLE, edge).putExtra(FingerPaint.EXTRA_TEMP_DIR, StickmanApp.UTIL_DIR);
		FingerPaint fp = Robolectric.buildActivity(FingerPaint.class, i).setup().get();
		fp.findViewById(R.id.do_create_item).performClick();
		assertTrue(fp.isFinishing());
	}
}
