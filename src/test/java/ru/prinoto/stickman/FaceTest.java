/*
 * Builds a scene with one figure on two frames, opens the editor with the figure selected and
 * drives the face dialog through its three routes: cutting a picture on VectorCropActivity,
 * picking a ready face, and resetting. Native graphics mode gives real bitmaps, so the drawn test
 * picture and the saved face can be compared with sameAs. open must run before faceDialog. The
 * crop screen needs the intent the dialog starts, and its result must be fed back to MainActivity
 * for the face to be applied. The tests read mFaceId, where -1 is the value expected when a figure
 * has no face.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import roboguice.RoboGuice;

import ru.prinoto.stickman.editor2.VectorCropActivity;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.widget2.DemoBezier;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

/** Issue 10: a face from a picture cut with an outline, a predefined face, reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {

	/**
	 * Kept so the first test can save the scene and later clear the current one.
	 */
	private SceneManager mManager;
	private MainActivity mMain;
	private Scene mScene;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A scene with the figure on two frames, the editor on the second, the figure tapped. */
	private Unit open(String item) {
		mManager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SceneManager.class);
		mScene = mManager.createScene();
		mScene.addUnitOnFrame(Manifest.getInstance().findByFullName(item), new UPoint(240, 320), mScene.currentFrame());
		// A second frame holding the figure; the tests treat it as the current frame and frame 0
		// as the other one.
		mScene.addFrame();
		mManager.setCurrentScene(mScene);
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		Unit u = mScene.currentFrame().getUnits().get(0);
		UPoint p = u.getPoints().get(u.getPoints().size() - 1);
		StickmanView v = mMain.mStickmanView;
		// Scene to view pixels, as the editor's touch handling expects: multiplier, then offset.
		float x = p.x * v.mDefaultMultiplier + v.mConstantXOffset, y = p.y * v.mDefaultMultiplier + v.mConstantYOffset;
		// A down and an up 50 ms apart at the figure's last point make a tap that selects it.
		v.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(1000, 1050, MotionEvent.ACTION_UP, x, y, 0));
		assertSame(u, v.getActiveUnit());
		return u;
	}

	/** edit -> the figure's face button: the face dialog. */
	private View faceDialog() {
		mMain.findViewById(R.id.edit_btn).performClick();
		idle();
		mMain.findViewById(R.id.prop_face).performClick();
		idle();
		// The face dialog is the SelectFaceFragment tagged "faces".
		return ((SelectFaceFragment) mMain.getSupportFragmentManager().findFragmentByTag("faces")).getView();
	}

	/** The crop screen with a picture from the albums: a yellow disc with two dark eyes. */
	private VectorCropActivity cropScreen(Intent crop) throws Exception {
		VectorCropActivity act = Robolectric.buildActivity(VectorCropActivity.class, crop).setup().get();
		((DemoBezier) act.findViewById(com.lansatro.fingerpaint.R.id.demo_bezier)).mOkay.performClick();
		Intent pick = shadowOf(act).getNextStartedActivity();
		Bitmap pic = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(pic);
		c.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.YELLOW);
		c.drawCircle(100, 100, 90, paint);
		paint.setColor(Color.DKGRAY);
		c.drawCircle(70, 80, 12, paint);
		c.drawCircle(130, 80, 12, paint);
		// The picture is saved as a PNG in UTIL_DIR and returned to the crop screen as the pick
		// result, by file URI.
		File f = new File(StickmanApp.UTIL_DIR, "photo.png");
		pic.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		return act;
	}

	@Test
	public void cutPictureBecomesTheFaceOnAllFramesAndIsSaved() throws Exception {
		open("stickman:man");
		View dialog = faceDialog();
		// The ready-faces button is hidden for stickman:man; the ready-face tests use
		// newstickman:man.
		assertEquals(View.GONE, dialog.findViewById(R.id.use_chuck).getVisibility());
		// Ticked before the album route, so the cut face must go on every frame.
		dialog.findViewById(R.id.put_on_all).performClick();
		dialog.findViewById(R.id.face_method_albums).performClick();
		Intent crop = shadowOf(mMain).getNextStartedActivity();
		VectorCropActivity act = cropScreen(crop);

		// the outline's right point dragged 20 px further out; the touch goes through the screen's views
		View screen = act.findViewById(android.R.id.content);
		PointF right = ToolsManager.getCurrentTool().mCommand.mCurve.mPoints.get(0);
		float x = right.x, y = right.y;
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 20, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 20, y, 0));
		// The same PointF object has moved, so the drag edits the curve in place.
		assertEquals(x + 20, right.x, 0.01);
		act.findViewById(com.lansatro.fingerpaint.R.id.apply).performClick();
		assertTrue(act.isFinishing());
		Intent result = shadowOf(act).getResultIntent();
		// The cut face is written to UTIL_DIR/face.png and its path returned in EXTRA_SCALED_BM.
		assertEquals(StickmanApp.UTIL_DIR + "/face.png", result.getStringExtra(VectorCropActivity.EXTRA_SCALED_BM));

		// Feeding the crop result back to the editor applies the face.
		shadowOf(mMain).receiveResult(crop, Activity.RESULT_OK, result);
		idle();
		int id = mScene.getFrameByIndex(0).getUnits().get(0).mFaceId;
		assertTrue(id >= 0);
		for (Frame f : mScene.getFrames()) {
			// Every frame's figure carries the same face id.
			assertEquals(id, f.getUnits().get(0).mFaceId);
		}
		Bitmap face = mScene.findFaceById(id).mBitmap;

		String path = mManager.doSave("with face", null);
		// With no current scene, the reopened editor must load the scene from the saved path.
		mManager.setCurrentScene(null);
		Intent reopen = new Intent(mMain, MainActivity.class).putExtra(MainActivity.EXTRA_LOAD_PATH, path);
		Robolectric.buildActivity(MainActivity.class, reopen).setup();
		Scene back = mManager.getCurrentScene();
		for (Frame f : back.getFrames()) {
			assertEquals(id, f.getUnits().get(0).mFaceId);
		}
		// After the reload, the face bitmap matches the one applied before the save.
		assertTrue(face.sameAs(back.findFaceById(id).mBitmap));
	}

	/** The face dialog's ready faces: the first one is picked. */
	private void pickPredefinedFace() {
		faceDialog().findViewById(R.id.use_chuck).performClick();
		Dialog faces = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) faces.findViewById(R.id.predefined_faces);
		assertTrue(grid.getAdapter().getCount() > 0);
		// Clicks the first ready face; picking it is expected to close the faces dialog.
		grid.performItemClick(null, 0, 0);
		idle();
		assertFalse(faces.isShowing());
	}

	@Test
	public void predefinedFaceGoesOnThisFrameOnly() throws Exception {
		Unit man = open("newstickman:man");
		pickPredefinedFace();
		assertTrue(man.mFaceId >= 0);
		assertNotNull(mScene.findFaceById(man.mFaceId).mBitmap);
		// Frame 0 keeps -1, so a ready face goes on the current frame only.
		assertEquals(-1, mScene.getFrameByIndex(0).getUnits().get(0).mFaceId);
	}

	@Test
	public void resetTakesTheFaceOff() throws Exception {
		Unit man = open("newstickman:man");
		pickPredefinedFace();
		faceDialog().findViewById(R.id.reset_face).performClick();
		idle();
		assertEquals(-1, man.mFaceId);
		// Reset removes the face and closes the "faces" fragment.
		assertNull(mMain.getSupportFragmentManager().findFragmentByTag("faces"));
	}

	@Test
	public void outlineWithFewerThanThreePointsIsRefused() throws Exception {
		open("stickman:man");
		// A face left by an earlier run is removed, so its absence after the refused cut means
		// something.
		new File(StickmanApp.UTIL_DIR, "face.png").delete();
		faceDialog().findViewById(R.id.face_method_albums).performClick();
		VectorCropActivity act = cropScreen(shadowOf(mMain).getNextStartedActivity());
		List<PointF> points = ToolsManager.getCurrentTool().mCommand.mCurve.mPoints;
		// Keeps only the first two points of the outline.
		points.subList(2, points.size()).clear();
		View apply = act.findViewById(com.lansatro.fingerpaint.R.id.apply);
		apply.performClick();
		// The refusal shows a toast, the screen stays open and no face file is written.
		assertEquals(act.getString(com.lansatro.fingerpaint.R.string.add_more_points), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		assertFalse(new File(StickmanApp.UTIL_DIR, "face.png").exists());

		// three points make a closed shape: the cut is taken
		points.add(new PointF(points.get(0).x, points.get(1).y));
		// With a third point at the first point's x and the second point's y, the cut is taken and
		// face.png is written.
		apply.performClick();
		assertTrue(act.isFinishing());
		assertTrue(new File(StickmanApp.UTIL_DIR, "face.png").exists());
	}

	@Test
	public void faceForAFigureThisFrameNoLongerHasChangesNothing() throws Exception {
		Unit man = open("newstickman:man");
		faceDialog();
		// The figure leaves the current frame while the dialog is still open.
		mScene.currentFrame().deleteUnit(man);
		((SelectFaceFragment) mMain.getSupportFragmentManager().findFragmentByTag("faces"))
				.setFace(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		idle();
		assertEquals(-1, man.mFaceId);
		assertEquals(-1, mScene.getFrameByIndex(0).getUnits().get(0).mFaceId);
	}
}
