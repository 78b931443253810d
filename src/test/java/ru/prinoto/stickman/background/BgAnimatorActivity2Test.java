/*
 * Tests the background screen BgAnimatorActivity2, reached on the saved "Demo" scene through more
 * -> edit scene -> background. It covers choosing a bundled background, adding a photo read
 * through a content URI, and per-frame moves and scales made with two-finger touches. Results are
 * checked on the current scene's frames (mBgMove) and by counting pixel colours in renders of the
 * editor's figure view. Native graphics mode gives real pixels, and renders are also written to
 * the temp directory for viewing. Two tests save the scene and reload it to check what persists.
 */
package ru.prinoto.stickman.background;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.audio.SoundMakerActivityTest.clickMenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import ru.prinoto.stickman.MainActivity;
import ru.prinoto.stickman.R;
import ru.prinoto.stickman.ScreenTestSetUp;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.SoundMakerActivityTest;
import ru.prinoto.stickman.units.Scene;

import com.lansatro.commons.utils.ZipUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BgAnimatorActivity2Test {

	/**
	 * Loads a saved scene by name into a new editor; that load replaces the manager's current
	 * scene.
	 */
	static MainActivity openDemo(String name) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.EXTRA_LOAD_SAVED, name);
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	/**
	 * Read afresh on each call, because a reload replaces the current scene object.
	 */
	static Scene scene() {
		return StickmanApp.sInstance.mSceneManager.getCurrentScene();
	}

	static BgAnimatorActivity2 openBgAnimator(MainActivity main) {
		clickMenu(main, R.string.edit_scene, R.string.background);
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BgAnimatorActivity2.class, next).setup().get();
	}

	static BgChooserFragment openChooser(BgAnimatorActivity2 bg) {
		bg.findViewById(R.id.bg_choose_another).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (BgChooserFragment) bg.getSupportFragmentManager().findFragmentByTag("bg");
	}

	/**
	 * Runs the main looper and yields to other threads until the condition holds or 20 s pass,
	 * then asserts it, so a timeout fails the test.
	 */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Draws the view as laid out into tmpdir/name, to be looked at. */
	static Bitmap render(View v, String name) throws Exception {
		// Written to java.io.tmpdir under the given name; the returned bitmap is what the
		// assertions count.
		Bitmap bm = ScreenTestSetUp.drawn(v);
		try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), name))) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bm;
	}

	/** Pixels near the given colour. */
	static int count(Bitmap bm, int color) {
		// A pixel counts when the absolute differences of its red, green and blue from the colour
		// sum to under 40; alpha is ignored. Example: 0xff92c8f9 against 0xff90caf9 gives 2+2+0 =
		// 4, so it counts.
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		int n = 0;
		for (int p : px) {
			if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
					+ Math.abs(Color.blue(p) - Color.blue(color)) < 40) n++;
		}
		return n;
	}

	@Test
	public void bundledBackgroundDrawnBehindFigures() throws Exception {
		MainActivity main = openDemo("Demo");
		BgAnimatorActivity2 bg = openBgAnimator(main);
		BgChooserFragment chooser = openChooser(bg);
		RecyclerView list = (RecyclerView) ((ViewGroup) chooser.getView().findViewById(R.id.rv_cont)).getChildAt(0);
		BgChooserFragment.BackgroundsAdapter adapter = (BgChooserFragment.BackgroundsAdapter) list.getAdapter();
		// The background list fills asynchronously, so the test waits for items before looking for
		// "common:sky".
		waitFor(() -> adapter.getItemCount() > 0);
		for (int k = 0; k < adapter.getItemCount(); k++) {
			if (adapter.getItem(k).equals("common:sky")) list.findViewHolderForAdapterPosition(k).itemView.performClick();
		}
		// Choosing the bundled sky turns the scene's background into a "usermade:common_sky..."
		// one once the asynchronous work finishes.
		waitFor(() -> scene().getBg().toString().startsWith("usermade:common_sky"));
		bg.findViewById(R.id.apply).performClick();

		Bitmap bm = render(main.mStickmanView, "bg-sky.png");
		// sky and grass of bgs/common/sky/bg.svg, and the figure's dark head drawn over them
		assertTrue(count(bm, 0xff90caf9) > 1000 && count(bm, 0xff66bb6a) > 1000);
		// Over 1000 pixels each of sky blue and grass green, plus over 100 of the figure's
		// 0xff222222, so the figure is drawn over the background.
		assertTrue(count(bm, 0xff222222) > 100);
	}

	/** Picks a made photo (left red, right blue) through the chooser's "pick photo". */
	static String addPhoto(BgAnimatorActivity2 bg) throws Exception {
		// A 480x640 photo: red everywhere, then blue drawn only inside the clip x 240..480, so the
		// left half is red and the right half blue.
		Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Canvas c = new Canvas(photo);
		c.clipRect(240, 0, 480, 640);
		c.drawColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The supplier builds a new stream on each open, so the photo can be read more than once.
		shadowOf(bg.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

		BgChooserFragment chooser = openChooser(bg);
		chooser.getView().findViewById(R.id.bg_pick).performClick();
		Intent pick = shadowOf(bg).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker's answer is handed back by hand with the fake URI as data.
		shadowOf(bg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idle();
		return scene().getBg().toString();
	}

	@Test
	public void photoAddedAsBackground() throws Exception {
		BgAnimatorActivity2 bg = openBgAnimator(openDemo("Demo"));
		String bgString = addPhoto(bg);
		assertTrue(bgString, bgString.matches("usermade:\\d+"));
		assertNull(bg.getSupportFragmentManager().findFragmentByTag("bg"));
		// substring(9) drops "usermade:" and leaves the digits that name the zip in CUSTOM_BG_DIR.
		File zip = new File(StickmanApp.CUSTOM_BG_DIR, bgString.substring(9) + ".zip");
		Bitmap stored = ZipUtils.getBitmap(zip, "bg.jpg");
		// (100, 300) lies in the red half and (400, 300) in the blue half; a threshold of 200
		// leaves room for JPEG loss.
		assertTrue(Color.red(stored.getPixel(100, 300)) > 200 && Color.blue(stored.getPixel(400, 300)) > 200);
	}

	static void touch(View v, int action, float... xy) {
		// xy holds x,y pairs: pointer i gets id i at (xy[2i], xy[2i+1]); time, meta state and edge
		// flags are 0 and precision is 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** On frame 2 (and on, with "fill"): drags by (50, 25) and spreads two fingers to twice their distance. */
	static void moveOnFrame2(BgAnimatorActivity2 bg, boolean fill) {
		((CheckBox) bg.findViewById(R.id.bg_choose_fill)).setChecked(fill);
		// The fill box is set before moving to frame 2, so the gesture is made with that setting.
		bg.findViewById(R.id.btn_fwd).performClick();
		View root = bg.getWindow().getDecorView();
		// The action carries pointer index 1: ACTION_POINTER_DOWN (5) | 1 << 8 = 261. The later
		// POINTER_UP swaps 5 for 6 and keeps the index.
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// The fingers start 50 px apart at (50,100) and (100,100) and end 100 px apart at (50,125)
		// and (150,125), which the tests expect to give scale 2 on frame 2.
		touch(root, MotionEvent.ACTION_DOWN, 50, 100);
		touch(root, second, 50, 100, 100, 100);
		touch(root, MotionEvent.ACTION_MOVE, 50, 125, 150, 125);
		touch(root, second - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP, 50, 125, 150, 125);
		touch(root, MotionEvent.ACTION_UP, 50, 125);
	}

	@Test
	public void moveAndScaleOnFrame2Only() throws Exception {
		MainActivity main = openDemo("Demo");
		BgAnimatorActivity2 bg = openBgAnimator(main);
		addPhoto(bg);
		moveOnFrame2(bg, false);
		render(bg.getWindow().getDecorView(), "bg-animator.png");
		bg.findViewById(R.id.apply).performClick();

		Scene s = scene();
		// Serialized identity is "1.0 0.0 0.0 0.0"; without fill, only frame index 1 moves, to
		// scale 2 with a nonzero x shift.
		assertEquals("1.0 0.0 0.0 0.0", s.getFrameByIndex(0).mBgMove.serialize());
		assertEquals(2f, s.getFrameByIndex(1).mBgMove.scale, 0.01f);
		assertNotEquals(0f, s.getFrameByIndex(1).mBgMove.translate[0]);
		assertEquals("1.0 0.0 0.0 0.0", s.getFrameByIndex(2).mBgMove.serialize());
		// frame 2 shows the photo's left (red) half twice as wide as frame 1 does
		int red2 = count(render(main.mStickmanView, "bg-frame2.png"), Color.RED);
		// Back to frame 1 for the second render; frame 2 must show over 3/2 as many red pixels in
		// integer division, e.g. red1 = 1000 needs red2 > 1500.
		main.findViewById(R.id.btn_back).performClick();
		int red1 = count(render(main.mStickmanView, "bg-frame1.png"), Color.RED);
		assertTrue(red1 + " " + red2, red2 > red1 * 3 / 2);
	}

	/**
	 * Saved as "bg test" and reopened as "bg_test". The photo must come back pixel for pixel
	 * (sameAs), and frame 2's move must come back as serialized while frames 1 and 3 stay
	 * identity.
	 */
	@Test
	public void saveAndReopenKeepsThem() throws Exception {
		BgAnimatorActivity2 bg = openBgAnimator(openDemo("Demo"));
		addPhoto(bg);
		moveOnFrame2(bg, false);
		bg.findViewById(R.id.apply).performClick();
		String move = scene().getFrameByIndex(1).mBgMove.serialize();
		Bitmap photo = scene().getBg().getBm(scene());
		SoundMakerActivityTest.save("bg test");

		openDemo("bg_test");
		Scene s = scene();
		assertTrue(s.getBg().toString().startsWith("usermade:"));
		assertTrue(photo.sameAs(s.getBg().getBm(s)));
		assertEquals("1.0 0.0 0.0 0.0", s.getFrameByIndex(0).mBgMove.serialize());
		assertEquals(move, s.getFrameByIndex(1).mBgMove.serialize());
		assertEquals("1.0 0.0 0.0 0.0", s.getFrameByIndex(2).mBgMove.serialize());
	}

	/**
	 * Every frame of the scene must hold the identity move.
	 */
	static void assertNoMoves(Scene s) {
		for (int k = 0; k < s.getFramesNumber(); k++) {
			assertEquals("1.0 0.0 0.0 0.0", s.getFrameByIndex(k).mBgMove.serialize());
		}
	}

	@Test
	public void fillResetAndNewBackgroundRules() throws Exception {
		BgAnimatorActivity2 bg = openBgAnimator(openDemo("Demo"));
		addPhoto(bg);
		Scene s = scene();
		// With fill on, frame 2's move is copied to frame 3, and frame 1 stays identity.
		moveOnFrame2(bg, true);
		assertEquals("1.0 0.0 0.0 0.0", s.getFrameByIndex(0).mBgMove.serialize());
		assertEquals(s.getFrameByIndex(1).mBgMove.serialize(), s.getFrameByIndex(2).mBgMove.serialize());
		// Reset clears every frame's move and returns to frame index 0; adding a new photo
		// afterwards must do the same.
		bg.findViewById(R.id.bg_choose_reset).performClick();
		assertNoMoves(s);
		assertEquals(0, s.getCurrentIndex());

		moveOnFrame2(bg, false);
		addPhoto(bg);
		assertNoMoves(s);
		assertEquals(0, s.getCurrentIndex());
	}

	@Test
	public void cancelledOrUnreadablePhotoChangesNothing() throws Exception {
		BgAnimatorActivity2 bg = openBgAnimator(openDemo("Demo"));
		String before = scene().getBg().toString();
		BgChooserFragment chooser = openChooser(bg);
		View pickButton = chooser.getView().findViewById(R.id.bg_pick);
		pickButton.performClick();
		shadowOf(bg).receiveResult(shadowOf(bg).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		Uri uri = Uri.parse("content://media/external/images/media/8");
		shadowOf(bg.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("no picture".getBytes()));
		pickButton.performClick();
		shadowOf(bg).receiveResult(shadowOf(bg).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(bg.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(before, scene().getBg().toString());
		assertTrue(chooser.isAdded());
	}
}
