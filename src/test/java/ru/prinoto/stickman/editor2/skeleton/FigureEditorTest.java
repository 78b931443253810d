/*
 * Walks the figure (stickman) editor through the app's screens: from the main screen's item
 * chooser into the editor landing, a template, saving into a slot and back into the scene. Helpers
 * open screens, save through the slots dialog and name dialog, drag in unit coordinates and search
 * view trees, each idling the main looper so posted work runs. The main screen and the chooser
 * controller are kept in fields between the open and put-in-scene steps, so a test must open the
 * editor from the main screen before it puts a figure in the scene. Other tests check editing a
 * figure already in the scene, preview, refused saves, slots bookkeeping and the bones gallery's
 * highlight on reused rows.
 */
package ru.prinoto.stickman.editor2.skeleton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lansatro.fingerpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ru.prinoto.stickman.ItemChooser;
import ru.prinoto.stickman.ItemPreview;
import ru.prinoto.stickman.MainActivity;
import ru.prinoto.stickman.NewLandingScreen2;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.NewSceneChooser;
import ru.prinoto.stickman.widgets.StickmanView;

/** J18: the figure editor, from the editor screen's items chooser to the scene and back. */
@RunWith(RobolectricTestRunner.class)
public class FigureEditorTest {

	/**
	 * Set by openEditorFromMain and used later by putInScene and the scene checks; it stays null
	 * for tests that start from the landing screen.
	 */
	private MainActivity mMain;
	/**
	 * Kept as a controller, not an activity, so putInScene can restart the same chooser as if the
	 * user came back to it.
	 */
	private ActivityController<ItemChooser> mChooser;
	/**
	 * Each drag takes the next value 5000 ms on, so every gesture gets its own, later event time.
	 */
	private long mTime = 10000;

	@Test
	public void makeFigureFromTemplateAndPutItInScene() {
		SkeletonActivity sk = openEditorFromMain("ab_simple.ati");
		EditUnit u = UnitDrawingScene.getInstance().unit();
		// The template starts with 7 points; adding an edge whose start lands on the head adds one
		// point and one edge, giving 8 and 7.
		assertEquals(7, u.mPoints.size());
		click(sk, R.id.add_edge);
		EditPoint top = point(2);
		drag(sk, 50, 50, top.x + 5, top.y); // the new edge's start onto the head: attached
		assertEquals(8, u.mPoints.size());
		assertEquals(7, u.mEdges.size());
		EditPoint hand = point(5);
		float x = hand.x, y = hand.y;
		// Moving the hand point by (-30, -20) is checked, then undone, and both coordinates must
		// come back exactly.
		drag(sk, x, y, x - 30, y - 20);
		assertEquals(x - 30, point(5).x, 0.01);
		click(sk, R.id.editor_undo);
		assertEquals(x, point(5).x, 0.01);
		assertEquals(y, point(5).y, 0.01);
		// The first slot is unused here, so no overwrite question is answered.
		saveAs(sk, "robo", false);
		assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "robo.ati").exists());
		Unit unit = putInScene("robo");
		assertEquals(8, unit.getPoints().size());
	}

	@Test
	public void editCustomFigureFromUnitPropsChangesTheScene() {
		saveAs(openEditorFromMain("ab_simple.ati"), "robo", false);
		Unit unit = putInScene("robo");
		Scene scene = mMain.mStickmanView.getScene();
		mMain.mStickmanView.selectUnit(unit);
		mMain.findViewById(ru.prinoto.stickman.R.id.edit_btn).performClick();
		idle();
		mMain.findViewById(ru.prinoto.stickman.R.id.prop_edit_custom).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(mMain).getNextStartedActivityForResult();
		// The edit is started for a result with request code 42, which is what gets the changed
		// figure back to the main screen.
		assertEquals(42, edit.requestCode);
		SkeletonActivity sk = Robolectric.buildActivity(SkeletonActivity.class, edit.intent).setup().get();
		idle();
		// textures only: the skeleton stays as it is
		assertEquals(View.INVISIBLE, sk.findViewById(R.id.editor_delete_node).getVisibility());
		EditPoint hand = point(5);
		float x = hand.x;
		drag(sk, x, hand.y, x - 30, hand.y);
		// In textures-only mode a drag leaves the point where it was.
		assertEquals(x, point(5).x, 0.01);
		// finger paint hands back a new picture for the body's bone
		SaveTools.Edge pic = new SaveTools.Edge();
		pic.mBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		pic.mBitmap.eraseColor(0xff00ff00);
		// The new picture takes the id of the picture on the edge between points 0 and 1, so it
		// replaces that bone's texture.
		pic.mEdgeId = UnitDrawingScene.getInstance().unit().findEdgeByPointsId(0, 1).getPictureId();
		SaveTools.saveStickmanEdge(pic);
		idle();
		// The slot now holds "robo", so the overwrite question is confirmed before the name is
		// given.
		saveAs(sk, "robo", true);
		assertEquals(Activity.RESULT_OK, shadowOf(sk).getResultCode());
		shadowOf(mMain).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(sk).getResultIntent());
		// After the result comes back, the scene's asset for that edge must show the new picture's
		// pixel.
		assertEquals(0xff00ff00, scene.mUnitsAssets.getDrawable("@:robo", 0, 1, false).bitmap.getPixel(5, 5));
	}

	@Test
	public void previewShowsTheFigureInItemPreview() {
		SkeletonActivity sk = openTemplate(landing(), "aaa_sword.ati");
		click(sk, R.id.editor_preview);
		Intent i = shadowOf(sk).getNextStartedActivity();
		ItemPreview prev = Robolectric.buildActivity(ItemPreview.class, i).setup().get();
		// The preview's StickmanView is taken as the first child of the content view.
		StickmanView view = (StickmanView) ((ViewGroup) prev.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, view.getScene().currentFrame().findInstancesOfUnitByName("@:~preview").size());
	}

	@Test
	public void saveWithEmptyNameIsRefused() {
		SkeletonActivity sk = openTemplate(landing(), "aaa_sword.ati");
		saveAs(sk, "  ", false);
		assertEquals(sk.getString(R.string.ill_filename), ShadowToast.getTextOfLatestToast());
		// The refused save leaves the custom items dir empty and the result cancelled.
		assertEquals(0, new File(StickmanApp.CUSTOM_ITEMS_DIR).list().length);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sk).getResultCode());
	}

	@Test
	public void figureNeedsTwoPointsForSaveAndPreview() {
		EditorLandingActivity land = landing();
		land.findViewById(R.id.land_editor_new_cont).performClick();
		SkeletonActivity sk = Robolectric.buildActivity(SkeletonActivity.class,
				shadowOf(land).getNextStartedActivity()).setup().get();
		// A new figure starts with one point, which is too few for either preview or save.
		assertEquals(1, UnitDrawingScene.getInstance().unit().mPoints.size());
		String refused = sk.getString(R.string.add_more_points);
		click(sk, R.id.editor_preview);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sk).getNextStartedActivity());
		click(sk, R.id.editor_save);
		assertNull(sk.getFragmentManager().findFragmentByTag("slots"));
		// Both refusals show a toast, two in all, and neither opens the slots dialog nor starts an
		// activity.
		assertEquals(2, ShadowToast.shownToastCount());
		click(sk, R.id.add_edge);
		EditPoint base = UnitDrawingScene.getInstance().unit().getBasePoint();
		// Dragging the new edge onto the base point gives the figure a second point, and save then
		// opens the slots dialog.
		drag(sk, 50, 50, base.x, base.y);
		click(sk, R.id.editor_save);
		assertNotNull(sk.getFragmentManager().findFragmentByTag("slots"));
	}

	@Test
	public void firstSaveBeforeTheSlotsWereEverListed() {
		SkeletonActivity sk = openTemplate(landing(), "ab_simple.ati");
		// With no stored slots config, the first save must still work.
		PreferenceManager.getDefaultSharedPreferences(sk).edit().remove("slots_config").commit();
		saveAs(sk, "robo", false);
		assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "robo.ati").exists());
	}

	@Test
	public void copyWithAllSlotsFullTakesANewSlot() throws Exception {
		EditorLandingActivity land = landing();
		String conf = "";
		for (int n = 0; n < 8; n++) {
			Files.copy(new File(AppStatic.TEMPLATES_DIR, "ab_simple.ati").toPath(), new File(StickmanApp.CUSTOM_ITEMS_DIR, "f" + n + ".ati").toPath());
			// Builds the config entry by entry: after n = 0 it is ["0:f0.ati" and after n = 1
			// ["0:f0.ati","1:f1.ati"; the bracket is closed when stored.
			conf += (n == 0 ? "[" : ",") + "\"" + n + ":f" + n + ".ati\"";
		}
		PreferenceManager.getDefaultSharedPreferences(land).edit().putString("slots_config", conf + "]").commit();
		// The landing is opened again so it reads the config written above.
		land = landing();
		findList(land.getFragmentManager().findFragmentById(R.id.open_item_frag).getView()).getChildAt(0)
				.findViewById(R.id.item_more).performClick();
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.getChildAt(1).performClick(); // copy
		positive();
		// The copy takes a new slot 8 after the eight full ones and is named after the first file
		// plus "_copy".
		assertEquals(conf + ",\"8:f0_copy.ati\"]", PreferenceManager.getDefaultSharedPreferences(land).getString("slots_config", ""));
	}

	@Test
	public void boneMarkerFollowsTheHighlightWhenRowsAreReused() {
		SkeletonActivity sk = openTemplate(landing(), "ab_simple.ati");
		BonesGalleryFragment bones = (BonesGalleryFragment) sk.getSupportFragmentManager().findFragmentById(R.id.bones_list);
		int first = UnitDrawingScene.getInstance().getBonesPictures().get(0).mId;
		for (int n = 0; n < 20; n++) {
			// Twenty copies of the first bone make the list longer than its 100 px view, so
			// scrolling reuses rows.
			UnitDrawingScene.getInstance().copy(first);
		}
		bones.update();
		RecyclerView list = findList(bones.getView());
		EditPoint hand = point(5);
		// A drag that does not move just touches the hand point, which highlights a bone.
		drag(sk, hand.x, hand.y, hand.x, hand.y);
		assertNotEquals(-1, bones.mHighlightId);
		for (int pos : new int[] {list.getAdapter().getItemCount() - 1, 0}) {
			list.scrollToPosition(pos);
			// Measuring and laying out after each scroll binds the rows now in view; each bound
			// element must show its marker only if its bone is the highlighted one.
			list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 320, 100);
			for (int k = 0; k < list.getChildCount(); k++) {
				if (list.getChildAt(k) instanceof BonesGalleryFragment.BonesElement) {
					BonesGalleryFragment.BonesElement e = (BonesGalleryFragment.BonesElement) list.getChildAt(k);
					assertEquals(e.mBone.mId == bones.mHighlightId, e.mHl.getVisibility() == View.VISIBLE);
				}
			}
		}
	}

	// --- the app's own paths, step by step ---

	/** Editor screen -> items chooser -> its editor row -> landing -> the template. */
	private SkeletonActivity openEditorFromMain(String template) {
		NewLandingScreen2 start = Robolectric.buildActivity(NewLandingScreen2.class).setup().get();
		NewSceneChooser packs = (NewSceneChooser) start.findViewById(ru.prinoto.stickman.R.id.land_new);
		// Clicking the pack on the current page starts MainActivity with a new scene.
		packs.getChildAt(packs.getCurrentPage()).performClick();
		mMain = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		idle();
		mMain.findViewById(ru.prinoto.stickman.R.id.insert_btn).performClick();
		mChooser = Robolectric.buildActivity(ItemChooser.class, shadowOf(mMain).getNextStartedActivity()).setup();
		idle();
		RecyclerView list = findList(mChooser.get().getWindow().getDecorView());
		// Relies on the editor row sorting first; the assertion below checks that it started the
		// items editor.
		list.getChildAt(0).performClick(); // the editor row sorts first
		Intent i = shadowOf(mChooser.get()).getNextStartedActivity();
		assertEquals(IntentConnections.itemsEditor().getComponent().getClassName(), i.getComponent().getClassName());
		// The chooser is paused and stopped so putInScene can bring it back through restart, as
		// when the editor returns.
		mChooser.pause().stop();
		return openTemplate(Robolectric.buildActivity(EditorLandingActivity.class, i).setup().get(), template);
	}

	private EditorLandingActivity landing() {
		return Robolectric.buildActivity(EditorLandingActivity.class, IntentConnections.itemsEditor()).setup().get();
	}

	private SkeletonActivity openTemplate(EditorLandingActivity land, String name) {
		RecyclerView templates = findList(land.findViewById(R.id.rv_container));
		// Each visible template icon is clicked until the started intent names the wanted
		// template; only laid-out children are tried.
		for (int n = 0; n < templates.getChildCount(); n++) {
			templates.getChildAt(n).findViewById(R.id.template_icon).performClick();
			Intent i = shadowOf(land).getNextStartedActivity();
			if (name.equals(i.getStringExtra(SkeletonActivity.EXTRA_LOAD_TEMPLATE))) {
				SkeletonActivity sk = Robolectric.buildActivity(SkeletonActivity.class, i).setup().get();
				idle();
				return sk;
			}
		}
		// No visible template carried that name.
		throw new AssertionError("no template " + name);
	}

	/** Save -> first slot (used ones ask first) -> the name dialog. */
	private void saveAs(SkeletonActivity sk, String name, boolean slotUsed) {
		click(sk, R.id.editor_save);
		SlotsFragment slots = (SlotsFragment) sk.getFragmentManager().findFragmentByTag("slots");
		// Always takes the first slot in the list.
		findList(slots.getDialog().getWindow().getDecorView()).getChildAt(0).performClick();
		idle();
		if (slotUsed) {
			positive();
		}
		// The name dialog is the latest AlertDialog once any overwrite question was answered.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		findEdit(d.getWindow().getDecorView()).setText(name);
		positive();
	}

	/** Back in the chooser: the "@" pack's folder, then the figure. */
	private Unit putInScene(String name) {
		// Resumes the chooser kept by openEditorFromMain, so it lists the new figure.
		mChooser.restart().start().resume();
		idle();
		RecyclerView list = findList(mChooser.get().getWindow().getDecorView());
		// The figure's folder is found through the manifest entry for "@:" plus the name, then the
		// figure's own row is clicked.
		clickRow(list, Manifest.getInstance().findByFullName("@:" + name).mDir);
		clickRow(list, name);
		List<Unit> units = mMain.mStickmanView.getScene().currentFrame().findInstancesOfUnitByName("@:" + name);
		// The click must put exactly one instance into the current frame.
		assertEquals(1, units.size());
		return units.get(0);
	}

	private static void clickRow(RecyclerView list, String text) {
		for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
			// Scrolling and laying out at 320x400 makes sure the row at pos has a view holder
			// before it is read.
			list.scrollToPosition(pos);
			list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 320, 400);
			View row = list.findViewHolderForAdapterPosition(pos).itemView;
			TextView t = (TextView) row.findViewById(ru.prinoto.stickman.R.id.item_name);
			// Rows without a name view are skipped.
			if (t != null && text.equals(t.getText().toString())) {
				row.performClick();
				idle();
				return;
			}
		}
		fail("no row " + text);
	}

	private static EditPoint point(int id) {
		for (EditPoint p : UnitDrawingScene.getInstance().unit().mPoints) {
			if (p.getId() == id) return p;
		}
		// Returns null when no point has that id.
		return null;
	}

	/** One finger, in unit coordinates (the editor at rest: screen = unit * multiplier). */
	private void drag(SkeletonActivity sk, float x0, float y0, float x1, float y1) {
		EditView ev = (EditView) sk.findViewById(R.id.editor_view);
		float m = ev.mDefaultMultiplier;
		// Screen positions are unit positions times the default multiplier; with m = 2, unit (50,
		// 50) is pressed at (100, 100).
		long t = mTime += 5000;
		ev.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * m, y0 * m, 0));
		// One move straight to the end point at 50 ms, then UP there at 100 ms.
		ev.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1 * m, y1 * m, 0));
		ev.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1 * m, y1 * m, 0));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void positive() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Runs queued main-looper work so clicks and dialogs finish before the next check.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static RecyclerView findList(View v) {
		return (RecyclerView) find(v, RecyclerView.class);
	}

	private static EditText findEdit(View v) {
		return (EditText) find(v, EditText.class);
	}

	/**
	 * Depth-first search that returns v itself, or else the first match in child order, and null
	 * when there is none.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), type);
				if (r != null) return r;
			}
		}
		return null;
	}
}
