/*
 * Tests the rules of the stickman scene model. Before each test, a fresh current scene is given
 * one "stickman:man" unit and a StickmanView over it. Frames, units, points and undo history are
 * changed either directly or by touch events sent to that view through drag. drag converts scene
 * coordinates to view pixels with the view's multiplier and offsets, so that handler and
 * attachment logic runs as it does in the editor. point and turn compute the expected geometry,
 * and draw renders a view to a bitmap for pixel checks.
 */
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
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import roboguice.RoboGuice;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.widgets.BgCropper;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * The scene model's own rules under the editor's gestures (EditorScreenTest drives the gestures
 * themselves): in-between poses, attached items, save and load, and the drawing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneModelTest {

	private SceneManager mSm;
	private Scene mScene;
	private Unit mMan;
	private StickmanView mView;
	/**
	 * Moved 1000 ms ahead for each drag, so that successive gestures never share event times.
	 */
	private long mTime;

	@Before
	public void newSceneWithMan() {
		// The SceneManager comes from the application's RoboGuice injector. The new scene is made
		// current so that add and the view both act on it.
		mSm = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SceneManager.class);
		mScene = mSm.createScene();
		mSm.setCurrentScene(mScene);
		mMan = add("stickman:man", 150, 250);
		mView = new StickmanView(RuntimeEnvironment.getApplication());
		mView.setScene(mScene);
	}

	@Test
	public void interpolationTurnsTheShortWayAndDropsUnitsMissingLater() {
		Unit sword = add("stickman:sword", 100, 100);
		// Frame 0 holds the sword at 170° and the next frame holds it at -170°. The short way
		// between them is 20° through 180°, not 340° through 0°.
		point(sword.findPointById(1), 100, 100, 170);
		mScene.addFrame();
		point(mScene.currentFrame().findUnitByExactName("stickman:sword").findPointById(1), 100, 100, -170);
		// The man is removed only in the later frame. The in-between frame must therefore drop
		// him.
		mScene.currentFrame().findUnitByExactName("stickman:man").deleteItself();

		mScene.setFrame(0);
		// Going back to frame 0 and adding a frame puts the new frame between the two, with poses
		// taken between theirs.
		mScene.addFrame();
		Frame mid = mScene.currentFrame();
		assertNull(mid.findUnitByExactName("stickman:man"));
		UEdge e = mid.findUnitByExactName("stickman:sword").getEdges().get(0);
		// Halfway the short way gives ±180, so the absolute value is compared. The length of 64
		// set by point is kept.
		assertEquals(180, Math.abs(e.getAngle()), 0.1);
		assertEquals(64, e.getLength(), 0.01);

		mScene.mInterframesNum = 3;
		assertEquals(8, mScene.generateMovie(null).getFramesNumber());
		// After two removals one frame is left. No movie can be made from it, and that last frame
		// cannot be removed.
		mScene.removeCurrentFrame();
		mScene.removeCurrentFrame();
		assertNull(mScene.generateMovie(null));
		assertFalse(mScene.removeCurrentFrame());
	}

	@Test
	public void saveAndLoadKeepAttachmentsBubblesFacesAndSettings() throws Exception {
		Unit sword = add("stickman:sword", 250, 350);
		UPoint hand = mMan.findPointById(6);
		// Dragging the sword's base onto the man's point 6 attaches it, which makes the man its
		// master.
		drag(250, 350, hand.x, hand.y);
		assertSame(mMan, sword.getMaster());
		SpeechBubble bubble = (SpeechBubble) add("common:bubble", 40, 60);
		bubble.setText("Hi!");
		bubble.setColor(Color.RED);
		mMan.flip(mMan.getBasePoint());
		mMan.setAlpha(0.5f);
		mMan.scaleBy(1.5f, true);
		// The 20x30 bitmap is stored in the scene, and its id links the man to it. After loading,
		// the link is checked through the 30 px height.
		mMan.mFaceId = mScene.addFace(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)).mId;
		mScene.mInterframesNum = 9;
		mScene.mSize = SceneSize.findById(SceneSize.MEDIUM);
		mScene.addFrame();
		mScene.setFrame(0);
		// This makes three frames. The loop checks that the attachment holds in each one.
		mScene.addFrame();
		for (Frame f : mScene.getFrames()) {
			assertSame(f.findUnitByExactName("stickman:man"), f.findUnitByExactName("stickman:sword").getMaster());
		}

		File ats = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.ats");
		mScene.mMetadata.mAuthor = "me";
		SceneHelper.performSaveToPath(ats.getPath(), SceneHelper.makeDefaultThumb(), null, mScene);
		long created = mScene.mMetadata.mCreatedAt;
		// The first save stamps the creation time, which is kept to compare after a second save.
		assertTrue(created > 0);
		Scene l = mSm.loadFromPath(ats.getPath());
		assertEquals(mScene.mMetadata.toString(), l.mMetadata.toString());
		// For three frames, ids and masters must match, and each point of the first three units
		// must lie within distance 1 of its saved place.
		for (int i = 0; i < 3; i++) {
			Frame f = l.getFrameByIndex(i), saved = mScene.getFrameByIndex(i);
			assertEquals(saved.getId(), f.getId());
			assertSame(f.findUnitByExactName("stickman:man"), f.findUnitByExactName("stickman:sword").getMaster());
			for (int u = 0; u < 3; u++) {
				List<UPoint> ps = saved.getUnits().get(u).getPoints(), ls = f.getUnits().get(u).getPoints();
				for (int p = 0; p < ps.size(); p++) assertEquals(0, ps.get(p).distance(ls.get(p)), 1);
			}
		}
		Frame f = l.currentFrame();
		Unit man = f.findUnitByExactName("stickman:man");
		assertSame(man, f.findUnitByExactName("stickman:sword").getMaster());
		assertEquals("Hi!", ((SpeechBubble) f.findUnitByExactName("common:bubble")).getText());
		assertEquals(Color.RED, ((SpeechBubble) f.findUnitByExactName("common:bubble")).getColor());
		assertTrue(man.mFlipped);
		assertEquals(0.5f, man.mAlpha, 0);
		assertEquals(1.5f, man.mScale, 1e-3);
		assertEquals(30, man.getFace().mBitmap.getHeight());
		assertEquals(9, l.mInterframesNum);
		assertSame(mScene.mSize, l.mSize);

		// the view draws the loaded figure, half see-through
		StickmanView view = new StickmanView(RuntimeEnvironment.getApplication());
		view.setScene(l);
		Bitmap bm = draw(view);
		UPoint[] bb = man.getBoundingBox();
		float m = view.mDefaultMultiplier;
		int grey = 0;
		// Each scene point in the man's bounding box is mapped to a pixel with the same multiplier
		// and offsets that touch uses. A red value under 200 counts as figure, so even at half
		// alpha the dark figure must cover more than 300 samples.
		for (float sx = bb[0].x; sx < bb[1].x; sx++) {
			for (float sy = bb[0].y; sy < bb[1].y; sy++) {
				if (Color.red(bm.getPixel((int) (sx * m) + view.mConstantXOffset, (int) (sy * m) + view.mConstantYOffset)) < 200) grey++;
			}
		}
		assertTrue("figure pixels: " + grey, grey > 300);

		// saved again, the scene keeps the time of its first save
		SceneHelper.performSaveToPath(ats.getPath(), SceneHelper.makeDefaultThumb(), null, l);
		// The reload keeps the first save's time. A path with no file loads as null rather than
		// throwing.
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
		// Dragging the rotate handler 90° around the man's center turns him. The carried sword's
		// tip must turn the same 90° about that center, and its base stays on the hand.
		UPoint to = turn(h, c, 90);
		drag(h.x, h.y, to.x, to.y);
		assertAt(turn(t0, c, 90), tip);
		assertAt(hand, sword.getBasePoint());

		h = mMan.getScaleHandler().getBasePoint();
		c = mMan.getCenter();
		// The scale handler is dragged to twice its distance from the center. The sword's scale
		// becomes 2, and its 64-long edge becomes 128.
		drag(h.x, h.y, c.x + 2 * (h.x - c.x), c.y + 2 * (h.y - c.y));
		assertEquals(2, sword.mScale, 1e-3);
		assertEquals(128, tip.distance(sword.getBasePoint()), 0.05);
		assertAt(hand, sword.getBasePoint());

		t0 = new UPoint(tip);
		UPoint hand0 = new UPoint(hand);
		h = mMan.getMoveHandler().getBasePoint();
		drag(h.x, h.y, h.x - 30, h.y - 40);
		// A move by (-30,-40) shifts the carried tip by the same amount.
		assertAt(new UPoint(t0.x - 30, t0.y - 40), tip);
		mScene.getUndoManager().undo(); // the frame before the move comes back, with the item it carries
		// Points are looked up again in the current frame, because undo restores a frame and the
		// earlier references need not be the ones shown.
		assertAt(hand0, mScene.currentFrame().findUnitByExactName("stickman:man").findPointById(6));
		assertAt(t0, mScene.currentFrame().findUnitByExactName("stickman:sword").findPointById(1));
	}

	@Test
	public void modelSurvivesStoppedMovieNewPointsStrayAssetsClearColourAndBrokenPack() throws Exception {
		// a stopped movie leaves the scene's edges in layer order
		mScene.addFrame();
		List<UEdge> layered = new ArrayList<>(mMan.getEdges());
		// The interrupt flag on this thread makes generateMovie stop and return null. The man's
		// edge order captured before must come back unchanged.
		Thread.currentThread().interrupt();
		assertNull(mScene.generateMovie(null));
		assertEquals(layered, mMan.getEdges());

		// a new point list brings its own base point
		UPoint base = mMan.getBasePoint();
		List<UPoint> ps = new ArrayList<>();
		for (UPoint p : mMan.getPoints()) ps.add(p.clone());
		// After the points are replaced with clones, the base point must be one of the new objects
		// and not the old one.
		mMan.setNewPoints(ps);
		assertTrue(ps.contains(mMan.getBasePoint()));
		assertNotSame(base, mMan.getBasePoint());

		// an edge asset outside any unit does not stop the others from loading
		File ati = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stray.ati");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(ati))) {
			zos.putNextEntry(new ZipEntry("assets.xml"));
			String a = "start=\"0\" end=\"1\" x_offset=\"0\" y_offset=\"0\" bm=\"a.png\"/>";
			// One edgeAsset sits directly under assets and one inside unit "u". Loading must still
			// yield u's drawable for edge 0 to 1.
			zos.write(("<assets><edgeAsset " + a + "<unit name=\"u\"><edgeAsset " + a + "</unit></assets>").getBytes());
		}
		UnitAssets assets = new UnitAssets(RuntimeEnvironment.getApplication());
		assets.loadItemFromArchive(ati.getPath(), "@");
		assertNotNull(assets.getDrawable("u", 0, 1, false));

		// a solid colour with little alpha reads back as set
		BackgroundData bg = new BackgroundData(mScene, "#ffffffff");
		// Alpha is zero while the colour bits are not, and the same int must come back.
		bg.setSolid(0x00123456);
		assertEquals(0x00123456, bg.getSolid());

		// a pack with an unreadable manifest is left out, and the rest still loads
		File pack = new File(StickmanApp.PACKS_DIR, "broken.pack");
		pack.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(pack, "manifest.xml"));
		// The manifest breaks off inside a tag, so it cannot be parsed. load() must leave that
		// pack out and still find the man.
		out.write("<manifest><item".getBytes());
		out.close();
		Manifest.getInstance().load();
		assertNull(Manifest.getInstance().getPack("broken.pack"));
		assertNotNull(Manifest.getInstance().findByFullName("stickman:man"));
	}

	@Test
	public void cropperAndFrameBarKeepTheirBitmapAndFrame() {
		// a picture already at the crop size is kept, not recycled under the view
		Bitmap pic = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		BgCropper cropper = new BgCropper(RuntimeEnvironment.getApplication(), null);
		cropper.setData(pic, 300, 200);
		assertFalse(pic.isRecycled());

		// a touch before layout is passed on; after layout the bar reports the frame shown
		SeekFramesBar bar = new SeekFramesBar(RuntimeEnvironment.getApplication());
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		// The bar has no scene or layout yet, so the touch is not consumed.
		assertFalse(bar.onTouchEvent(down));
		// Twelve frames are added and frame 10 is made current. Laying out the bar must report
		// progress 10 to the listener set before setScene.
		for (int i = 0; i < 12; i++) mScene.addFrame();
		mScene.setFrame(10);
		int[] reported = {-1};
		bar.setOnSeekListener((b, progress, fromUser) -> reported[0] = progress);
		bar.setScene(mScene);
		bar.layout(0, 0, ScrProps.scale(70), 40);
		assertEquals(10, reported[0]);
		down.recycle();
	}

	/** Puts p at length 64 from (x, y) in the direction deg. */
	private static void point(UPoint p, float x, float y, double deg) {
		// Uses cos and sin in y-down screen coordinates, so 90° points straight down: from
		// (100,100) it gives (100,164).
		p.x = x + (float) (64 * Math.cos(Math.toRadians(deg)));
		p.y = y + (float) (64 * Math.sin(Math.toRadians(deg)));
	}

	private Unit add(String name, float x, float y) {
		// Looks the unit up in the Manifest by full name and places it at (x,y) on the current
		// frame.
		return mScene.addUnitOnFrame(Manifest.getInstance().findByFullName(name), new UPoint(x, y), mScene.currentFrame());
	}

	/** A finger drag on the view between two scene points, in four moves. */
	private void drag(float x0, float y0, float x1, float y1) {
		mTime += 1000;
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// The moves step linearly in quarters. For example, from (0,0) to (40,80) they pass
		// through (10,20), (20,40), (30,60) and (40,80), and the finger is lifted at the end.
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private void touch(int action, float x, float y) {
		float m = mView.mDefaultMultiplier;
		// Maps scene to view pixels as scene times mDefaultMultiplier plus the constant offset on
		// each axis, the same mapping the pixel check uses.
		MotionEvent e = MotionEvent.obtain(mTime, mTime, action,
				x * m + mView.mConstantXOffset, y * m + mView.mConstantYOffset, 0);
		mView.onTouchEvent(e);
		e.recycle();
	}

	private static UPoint turn(UPoint p, UPoint c, double deg) {
		double a = Math.toRadians(deg);
		// This is the standard rotation of p about c. In y-down coordinates a positive angle turns
		// clockwise: (1,0) about (0,0) by 90 gives (0,1).
		return new UPoint((float) (c.x + (p.x - c.x) * Math.cos(a) - (p.y - c.y) * Math.sin(a)),
				(float) (c.y + (p.x - c.x) * Math.sin(a) + (p.y - c.y) * Math.cos(a)));
	}

	private static void assertAt(UPoint expected, UPoint actual) {
		// Allows 0.05 on each axis for float rounding.
		assertEquals(expected.x, actual.x, 0.05);
		assertEquals(expected.y, actual.y, 0.05);
	}

	/** Draws the view at screen size and writes it to scene-model.png in the temp dir. */
	private static Bitmap draw(View v) throws Exception {
		int w = ScrProps.screenWidth, h = ScrProps.screenHeight;
		// Measures and lays out the view at full screen size before drawing, so that its
		// multiplier and offsets hold when the caller maps points. The PNG is written for
		// inspection, and its path is printed.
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
