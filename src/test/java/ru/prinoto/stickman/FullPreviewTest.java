/*
 * Robolectric tests that play a scene on the full preview screen and check what was played.
 * threeFrames builds a scene of three key frames with two figures. The scene reaches the screen
 * either as the scene manager's current scene or as a saved file path. play and waitForPlayback
 * follow the same order each time: build the activity through create, stop there if it already
 * finished, otherwise bring it to visible, join the widget's playback thread, then drain the main
 * looper so its end message reaches the screen. setUp makes the preparation task run inline, and
 * one test swaps in a queue of its own instead.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.PreviewWidget;

/** J5: a scene played in FullPreview, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullPreviewTest extends ScreenTestSetUp {

	/**
	 * Tests that must hold the preparation back override the executor again after this.
	 */
	@Before
	public void setUp() {
		// the preparation task runs at once instead of on a pool thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Three frames with two figures; the second and third move one figure and turn the other. */
	static Scene threeFrames(SceneManager manager) {
		Scene s = manager.createScene();
		Manifest m = Manifest.getInstance();
		// Two figures from different packs stand 200 apart on the first frame; the loop below
		// reaches them as index 0 and 1 of the frame's unit list.
		s.addUnitOnFrame(m.findByFullName("stickman:man"), new UPoint(100, 200), s.currentFrame());
		s.addUnitOnFrame(m.findByFullName("newstickman:man"), new UPoint(300, 200), s.currentFrame());
		for (int i = 0; i < 2; i++) {
			// The tests expect each added frame to start from the previous poses, so after two
			// passes figure one stands 120 right of its start.
			s.addFrame();
			Unit a = s.currentFrame().getUnits().get(0);
			Unit b = s.currentFrame().getUnits().get(1);
			a.shift(60, 0, true);
			// Figure two turns about its own base point, so its base stays put and only its pose
			// changes.
			b.rotateUnit(40, b.getBasePoint().x, b.getBasePoint().y);
		}
		return s;
	}

	/**
	 * Returns the screen either after playback ended or, when onCreate already finished it, after
	 * only destroying it; callers tell the two apart with isFinishing.
	 */
	private FullPreview play(Intent intent) throws Exception {
		ActivityController<FullPreview> c = Robolectric.buildActivity(FullPreview.class, intent).create();
		FullPreview preview = c.get();
		if (preview.isFinishing()) {
			// finished in onCreate: Android goes on to onDestroy only
			c.destroy();
			return preview;
		}
		// The remaining lifecycle steps are driven by hand after the early create, and the
		// controller is kept in mStarted like the others.
		mStarted.add(c.start().postCreate(null).resume().visible());
		waitForPlayback(preview.mPreviewWidget);
		return preview;
	}

	/** Joins the playback thread, then hands its end message to the screen. */
	static void waitForPlayback(PreviewWidget w) throws Exception {
		// The widget's playback thread is read from its field; null means playback never started.
		Thread t = (Thread) field(w, PreviewWidget.class, "mVideoPlaybackThread");
		assertNotNull("playback started", t);
		// The 20 s cap keeps a stuck playback from hanging the run; the asserts that follow then
		// fail instead.
		t.join(20000);
		// The end message is posted to the main looper, so it is only handled once the looper
		// idles after the join.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void animateButtonPlaysTheSceneWithInBetweenPosesAndReplays() throws Exception {
		Scene scene = threeFrames(mManager);
		mManager.setCurrentScene(scene);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		mStarted.add(c);
		MainActivity main = c.get();
		main.findViewById(R.id.animate).performClick();

		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FullPreview.class.getName(), started.getComponent().getClassName());
		// Starting the preview sets the onboarded preference, which the new-version ad in
		// PurchasesTest waits for.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("onboarded", false));

		FullPreview preview = play(started);
		PreviewWidget w = preview.mPreviewWidget;
		Scene movie = w.getScene();
		assertTrue(movie.isMovie());
		int n = scene.mInterframesNum;
		// each pair of key frames gives n in-between frames and then the second key frame
		assertEquals(2 * (n + 1), movie.getFramesNumber());
		assertTrue("played to the end", movie.isEnd());
		// the end controls show, since autoexit is off
		assertEquals(View.VISIBLE, preview.findViewById(R.id.tap_n_ad).getVisibility());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_next_action).getVisibility());

		// the frames played lie between the key poses: figure one moves 60 per key frame
		float x0 = scene.getFrameByIndex(0).getUnits().get(0).getBasePoint().x;
		// Index n / 2 lies inside the first pair and index n is the second key frame: with x0 =
		// 100 the middle must fall strictly between 100 and 160, and frame n must sit at 160
		// within half a unit.
		float xMid = movie.getFrameByIndex(n / 2).getUnits().get(0).getBasePoint().x;
		assertTrue(xMid > x0 && xMid < x0 + 60);
		assertEquals(x0 + 60, movie.getFrameByIndex(n).getUnits().get(0).getBasePoint().x, 0.5f);
		// Switching the current frame before each drawn call shows that the in-between pose
		// reaches the picture, not just the scene data.
		movie.setFrame(n / 2);
		Bitmap between = drawn(w);
		movie.setFrame(n);
		assertFalse(between.sameAs(drawn(w)));

		preview.findViewById(R.id.preview_next_action).performClick();
		// Idling lets the fragment transaction commit before it is looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(preview.getSupportFragmentManager().findFragmentByTag("share"));

		// tapping replays from the start
		preview.findViewById(R.id.tap_replay).performClick();
		// The end controls hide as soon as replay is tapped, before the thread is joined, and show
		// again once the second run ends.
		assertEquals(View.GONE, preview.findViewById(R.id.tap_n_ad).getVisibility());
		waitForPlayback(w);
		assertTrue(movie.isEnd());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.tap_n_ad).getVisibility());
	}

	@Test
	public void stoppedCycledPlaybackEndsWithoutReplay() throws Exception {
		PreviewWidget w = new PreviewWidget(RuntimeEnvironment.getApplication());
		List<Integer> ends = new ArrayList<>();
		// The callback records every message but the per-frame update and returns false for
		// updates, so ends collects only the end signals.
		w.setHandler(new Handler(Looper.getMainLooper(), msg -> msg.what != PreviewWidget.UPD_SIG && ends.add(msg.what)));
		w.setCycled(true);
		// generateMovie builds the in-between movie directly, without going through the screen.
		Scene movie = threeFrames(mManager).generateMovie(null);
		w.setScene(movie);
		w.playVideo();
		// Kept in a local so it can still be joined after stop.
		Thread t = (Thread) field(w, PreviewWidget.class, "mVideoPlaybackThread");
		w.stop();
		t.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		// A cycled playback that is stopped must end with one FINISH_SIG and never start over.
		assertEquals(Arrays.asList(PreviewWidget.FINISH_SIG), ends);
	}

	@Test
	public void savedSceneOpenedByPathPlaysAndMissingPathEnds() throws Exception {
		mManager.setCurrentScene(threeFrames(mManager));
		// Clearing the current scene after the save means any scene found later must have been
		// loaded from the path.
		String path = mManager.doSave("played", null);
		mManager.setCurrentScene(null);

		Intent i = new Intent(RuntimeEnvironment.getApplication(), FullPreview.class);
		i.putExtra(FullPreview.EXTRA_FULL_PATH, path);
		FullPreview preview = play(i);
		assertFalse(preview.isFinishing());
		Scene loaded = mManager.getCurrentScene();
		assertEquals(3, loaded.getFramesNumber());
		assertEquals(2, loaded.currentFrame().getUnits().size());
		// The loaded scene keeps its three key frames, while the widget plays the 2 × (n + 1)
		// frame movie made from it.
		assertEquals(2 * (loaded.mInterframesNum + 1), preview.mPreviewWidget.getScene().getFramesNumber());
		assertTrue(preview.mPreviewWidget.getScene().isEnd());

		// A path in the same folder with no file behind it makes the screen finish in onCreate,
		// and play then only destroys it.
		i.putExtra(FullPreview.EXTRA_FULL_PATH, new File(path).getParent() + "/missing.ats");
		preview = play(i);
		assertTrue(preview.isFinishing());
	}

	@Test
	public void previewLeftWhilePreparingPreparesAgainOnReturn() throws Exception {
		List<Runnable> queued = new ArrayList<>();
		// Tasks are queued instead of run, so the preparation begun on the first resume is still
		// pending when the screen is paused and stopped.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		mManager.setCurrentScene(threeFrames(mManager));
		ActivityController<FullPreview> c = Robolectric.buildActivity(FullPreview.class).setup();
		mStarted.add(c);
		c.pause().stop();
		c.restart().start().resume();
		// An index loop rather than for-each, since a task run here may add another to the list
		// while it is walked.
		for (int i = 0; i < queued.size(); i++) queued.get(i).run();
		shadowOf(Looper.getMainLooper()).idle();
		FullPreview preview = c.get();
		// The replay hint shows that preparation finished after the return, and the widget then
		// plays to the end.
		assertEquals(preview.getString(R.string.tap_to_replay), ((TextView) preview.findViewById(R.id.tap_replay)).getText().toString());
		waitForPlayback(preview.mPreviewWidget);
		assertTrue(preview.mPreviewWidget.getScene().isEnd());
	}
}
