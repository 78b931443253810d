package ru.prinoto.stickman.units;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.lansatro.commons.utils.ScrProps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import roboguice.RoboGuice;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * The scene model as the editor drives it: a pack figure posed by finger drags on StickmanView
 * (points and the move/rotate/scale handlers), frames added, played, saved, loaded and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneModelTest {

	private SceneManager mSm;
	private Scene mScene;
	private Unit mMan;
	private StickmanView mView;
	private long mTime;

	@Before
	public void newSceneWithMan() {
		mSm = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SceneManager.class);
		mScene = mSm.createScene();
		mSm.setCurrentScene(mScene);
		mMan = add("stickman:man", 150, 250);
		mView = new StickmanView(RuntimeEnvironment.getApplication());
		mView.setScene(mScene);
	}

	@Test
	public void job() throws Exception {
		assertEquals(1, mScene.getFramesNumber());
		assertEquals(150, mMan.getBasePoint().x, 0);
		UPoint neck = mMan.findPointById(1), elbow = mMan.findPointById(3), hand = mMan.findPointById(4);
		float upper = neck.distance(elbow), lower = elbow.distance(hand);

		// a point: the elbow turns about the neck towards the finger, the hand goes with it
		drag(elbow.x, elbow.y, 100, 230);
		assertEquals(upper, neck.distance(elbow), 0.01);
		assertEquals(lower, elbow.distance(hand), 0.01);
		assertEquals(Math.atan2(230 - neck.y, 100 - neck.x), Math.atan2(elbow.y - neck.y, elbow.x - neck.x), 1e-4);

		// the handlers: rotate 30 degrees about the figure's centre, scale 1.5 about its base, move
		List<UPoint> exp = new ArrayList<UPoint>();
		UPoint c = mMan.getCenter(), h = mMan.getRotateHandler().getBasePoint(), to = turn(h, c, 30);
		for (UPoint p : mMan.getPoints()) exp.add(turn(p, c, 30));
		drag(h.x, h.y, to.x, to.y);
		assertAt(exp, mMan);

		exp.clear();
		UPoint b = mMan.getBasePoint();
		for (UPoint p : mMan.getPoints()) exp.add(new UPoint(b.x + 1.5f * (p.x - b.x), b.y + 1.5f * (p.y - b.y)));
		c = mMan.getCenter();
		h = mMan.getScaleHandler().getBasePoint();
		drag(h.x, h.y, c.x + 1.5f * (h.x - c.x), c.y + 1.5f * (h.y - c.y));
		assertEquals(1.5f, mMan.mScale, 1e-3);
		assertAt(exp, mMan);

		exp.clear();
		for (UPoint p : mMan.getPoints()) exp.add(new UPoint(p.x + 20, p.y - 10));
		h = mMan.getMoveHandler().getBasePoint();
		drag(h.x, h.y, h.x + 20, h.y - 10);
		assertAt(exp, mMan);

		// second frame, first way: at the end the current frame is cloned; then posed apart
		assertTrue(mScene.addFrame());
		Frame f3 = mScene.currentFrame();
		Unit man3 = f3.findUnitByExactName("stickman:man");
		assertNotSame(mMan, man3);
		assertAt(mMan.getBasePoint(), man3.getBasePoint());
		UPoint b3 = man3.getBasePoint();
		drag(b3.x, b3.y, b3.x + 100, b3.y);

		// second way: from the first frame, a frame in the middle gets the in-between pose
		mScene.setFrame(0);
		assertTrue(mScene.addFrame());
		assertEquals(3, mScene.getFramesNumber());
		assertEquals(1, mScene.getCurrentIndex());
		Unit man2 = mScene.currentFrame().findUnitByExactName("stickman:man");
		assertEquals((mMan.getBasePoint().x + b3.x) / 2, man2.getBasePoint().x, 0.01);
		assertEquals(upper * 1.5f, man2.findPointById(1).distance(man2.findPointById(3)), 0.01);
		assertEquals(3, new HashSet<Integer>(ids(mScene)).size());

		// play: interframes in-betweens per gap, bones keep their length, ending on the last key
		Scene movie = mScene.generateMovie(null);
		assertTrue(movie.isMovie());
		assertEquals(2 * (mScene.mInterframesNum + 1), movie.getFramesNumber());
		assertSame(f3, movie.getFrameByIndex(movie.getFramesNumber() - 1));
		float x = -1;
		for (Frame f : movie.getFrames()) {
			Unit u = f.findUnitByExactName("stickman:man");
			assertTrue(u.getBasePoint().x > x);
			x = u.getBasePoint().x;
			assertEquals(lower * 1.5f, u.findPointById(3).distance(u.findPointById(4)), 0.01);
		}

		// save to an .ats and load it back
		File ats = new File(RuntimeEnvironment.getApplication().getFilesDir(), "job.ats");
		mScene.mMetadata.mAuthor = "me";
		SceneHelper.performSaveToPath(ats.getPath(), SceneHelper.makeDefaultThumb(), null, mScene);
		Scene loaded = mSm.loadFromPath(ats.getPath());
		assertEquals(ids(mScene), ids(loaded));
		assertEquals(mScene.mMetadata.toString(), loaded.mMetadata.toString());
		assertTrue(loaded.mMetadata.mCreatedAt > 0);
		for (int i = 0; i < 3; i++) {
			Unit u = mScene.getFrameByIndex(i).getUnits().get(0), l = loaded.getFrameByIndex(i).getUnits().get(0);
			assertEquals(u.getName(), l.getName());
			assertEquals(u.mScale, l.mScale, 0);
			for (int p = 0; p < u.getPoints().size(); p++) {
				assertEquals(u.getPoints().get(p).x, l.getPoints().get(p).x, 1);
				assertEquals(u.getPoints().get(p).y, l.getPoints().get(p).y, 1);
			}
		}

		// the view draws the loaded figure
		StickmanView view = new StickmanView(RuntimeEnvironment.getApplication());
		view.setScene(loaded);
		Bitmap bm = draw(view);
		UPoint[] bb = loaded.currentFrame().getUnits().get(0).getBoundingBox();
		float m = view.mDefaultMultiplier;
		int dark = 0;
		for (float sx = bb[0].x; sx < bb[1].x; sx++) {
			for (float sy = bb[0].y; sy < bb[1].y; sy++) {
				if (Color.red(bm.getPixel((int) (sx * m) + view.mConstantXOffset, (int) (sy * m) + view.mConstantYOffset)) < 80) dark++;
			}
		}
		assertTrue("figure pixels: " + dark, dark > 300);
	}

	@Test
	public void interpolationTurnsTheShortWayAndDropsUnitsMissingLater() {
		Unit sword = add("stickman:sword", 100, 100);
		point(sword.findPointById(1), 100, 100, 170);
		mScene.addFrame();
		point(mScene.currentFrame().findUnitByExactName("stickman:sword").findPointById(1), 100, 100, -170);
		mScene.currentFrame().findUnitByExactName("stickman:man").deleteItself();

		mScene.setFrame(0);
		mScene.addFrame();
		Frame mid = mScene.currentFrame();
		assertNull(mid.findUnitByExactName("stickman:man"));
		UEdge e = mid.findUnitByExactName("stickman:sword").getEdges().get(0);
		assertEquals(180, Math.abs(e.getAngle()), 0.1);
		assertEquals(64, e.getLength(), 0.01);

		mScene.mInterframesNum = 3;
		assertEquals(8, mScene.generateMovie(null).getFramesNumber());
		mScene.removeCurrentFrame();
		mScene.removeCurrentFrame();
		assertNull(mScene.generateMovie(null));
	}

	@Test
	public void saveAndLoadKeepAttachmentsBubblesFacesAndSettings() throws Exception {
		Unit sword = add("stickman:sword", 250, 350);
		UPoint hand = mMan.findPointById(6);
		drag(250, 350, hand.x, hand.y);
		assertSame(mMan, sword.getMaster());
		SpeechBubble bubble = (SpeechBubble) add("common:bubble", 40, 60);
		bubble.setText("Hi!");
		bubble.setColor(Color.RED);
		mMan.flip(mMan.getBasePoint());
		mMan.setAlpha(0.5f);
		mMan.mFaceId = mScene.addFace(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)).mId;
		mScene.mInterframesNum = 9;
		mScene.mSize = SceneSize.findById(SceneSize.MEDIUM);
		mScene.addFrame();
		mScene.setFrame(0);
		mScene.addFrame();
		for (Frame f : mScene.getFrames()) {
			assertSame(f.findUnitByExactName("stickman:man"), f.findUnitByExactName("stickman:sword").getMaster());
		}

		File ats = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.ats");
		SceneHelper.performSaveToPath(ats.getPath(), SceneHelper.makeDefaultThumb(), null, mScene);
		long created = mScene.mMetadata.mCreatedAt;
		assertTrue(created > 0);
		Scene l = mSm.loadFromPath(ats.getPath());
		for (Frame f : l.getFrames()) {
			assertSame(f.findUnitByExactName("stickman:man"), f.findUnitByExactName("stickman:sword").getMaster());
		}
		Frame f = l.currentFrame();
		Unit man = f.findUnitByExactName("stickman:man");
		assertSame(man, f.findUnitByExactName("stickman:sword").getMaster());
		assertEquals("Hi!", ((SpeechBubble) f.findUnitByExactName("common:bubble")).getText());
		assertEquals(Color.RED, ((SpeechBubble) f.findUnitByExactName("common:bubble")).getColor());
		assertTrue(man.mFlipped);
		assertEquals(0.5f, man.mAlpha, 0);
		assertEquals(30, man.getFace().mBitmap.getHeight());
		assertEquals(9, l.mInterframesNum);
		assertSame(mScene.mSize, l.mSize);

		// saved again, the scene keeps the time of its first save
		SceneHelper.performSaveToPath(ats.getPath(), SceneHelper.makeDefaultThumb(), null, l);
		assertEquals(created, mSm.loadFromPath(ats.getPath()).mMetadata.mCreatedAt);
		assertNull(mSm.loadFromPath(new File(ats.getParent(), "none.ats").getPath()));
	}

	@Test
	public void handlersCarryAttachedItems() {
		Unit sword = add("stickman:sword", 250, 350);
		UPoint hand = mMan.findPointById(6), tip = sword.findPointById(1);
		drag(250, 350, hand.x, hand.y);
		assertSame(mMan, sword.getMaster());

		UPoint c = mMan.getCenter(), h = mMan.getRotateHandler().getBasePoint(), t0 = new UPoint(tip);
		UPoint to = turn(h, c, 90);
		drag(h.x, h.y, to.x, to.y);
		assertAt(turn(t0, c, 90), tip);
		assertAt(hand, sword.getBasePoint());

		h = mMan.getScaleHandler().getBasePoint();
		c = mMan.getCenter();
		drag(h.x, h.y, c.x + 2 * (h.x - c.x), c.y + 2 * (h.y - c.y));
		assertEquals(2, sword.mScale, 1e-3);
		assertEquals(128, tip.distance(sword.getBasePoint()), 0.05);
		assertAt(hand, sword.getBasePoint());

		t0 = new UPoint(tip);
		h = mMan.getMoveHandler().getBasePoint();
		drag(h.x, h.y, h.x - 30, h.y - 40);
		assertAt(new UPoint(t0.x - 30, t0.y - 40), tip);
	}

	@Test
	public void undoRestoresPosesAndDeletedFrames() {
		final int[] calls = new int[2];
		mScene.getUndoManager().setCallback(new UndoManager.Callback() {
			public void onFrameAdded() { calls[0]++; }
			public void onClean() { calls[1]++; }
		});
		assertFalse(mScene.removeCurrentFrame());
		mScene.addFrame();
		Frame f2 = mScene.currentFrame();
		UPoint knee = new UPoint(f2.getUnits().get(0).findPointById(7));
		drag(knee.x, knee.y, knee.x - 30, knee.y + 5);
		assertNotEquals(knee.x, f2.getUnits().get(0).findPointById(7).x, 1);
		assertTrue(mScene.removeCurrentFrame());
		assertEquals(1, mScene.getFramesNumber());

		mScene.getUndoManager().undo();
		assertEquals(2, mScene.getFramesNumber());
		assertSame(f2, mScene.currentFrame());
		assertEquals(1, calls[0]);
		mScene.getUndoManager().undo();
		assertAt(knee, f2.getUnits().get(0).findPointById(7));
		assertFalse(mScene.getUndoManager().isUndoAvailable());
		assertEquals(1, calls[1]);
	}

	/** Puts p at length 64 from (x, y) in the direction deg. */
	private static void point(UPoint p, float x, float y, double deg) {
		p.x = x + (float) (64 * Math.cos(Math.toRadians(deg)));
		p.y = y + (float) (64 * Math.sin(Math.toRadians(deg)));
	}

	private Unit add(String name, float x, float y) {
		return mScene.addUnitOnFrame(Manifest.getInstance().findByFullName(name), new UPoint(x, y), mScene.currentFrame());
	}

	/** A finger drag on the view between two scene points, in four moves. */
	private void drag(float x0, float y0, float x1, float y1) {
		mTime += 1000;
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private void touch(int action, float x, float y) {
		float m = mView.mDefaultMultiplier;
		MotionEvent e = MotionEvent.obtain(mTime, mTime, action,
				x * m + mView.mConstantXOffset, y * m + mView.mConstantYOffset, 0);
		mView.onTouchEvent(e);
		e.recycle();
	}

	private static UPoint turn(UPoint p, UPoint c, double deg) {
		double a = Math.toRadians(deg);
		return new UPoint((float) (c.x + (p.x - c.x) * Math.cos(a) - (p.y - c.y) * Math.sin(a)),
				(float) (c.y + (p.x - c.x) * Math.sin(a) + (p.y - c.y) * Math.cos(a)));
	}

	private static void assertAt(List<UPoint> expected, Unit u) {
		for (int i = 0; i < expected.size(); i++) assertAt(expected.get(i), u.getPoints().get(i));
	}

	private static List<Integer> ids(Scene s) {
		List<Integer> l = new ArrayList<Integer>();
		for (Frame f : s.getFrames()) l.add(f.getId());
		return l;
	}

	private static void assertAt(UPoint expected, UPoint actual) {
		assertEquals(expected.x, actual.x, 0.05);
		assertEquals(expected.y, actual.y, 0.05);
	}

	/** Draws the view at screen size and writes it to scene-model.png in the temp dir. */
	private static Bitmap draw(View v) throws Exception {
		int w = ScrProps.screenWidth, h = ScrProps.screenHeight;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		File png = new File(System.getProperty("java.io.tmpdir"), "scene-model.png");
		FileOutputStream out = new FileOutputStream(png);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Scene drawn to " + png);
		return bm;
	}
}
