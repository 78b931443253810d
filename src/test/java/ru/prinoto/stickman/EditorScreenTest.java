/*
 * Exercises the editor screen end to end under Robolectric. A scene is started from the launcher's
 * pack page, items are inserted through the ItemChooser, and figures are tapped, dragged and
 * edited through menus, popups and the properties panel. Most helpers share mCtl, mAct and mScene,
 * which newScene sets, so tests call it first; the last two tests build their scene with
 * twoFigures instead. Touch helpers turn scene coordinates into view pixels and push mTime
 * forward, so every gesture gets later timestamps. Assertions read the model objects (Scene, Unit,
 * UPoint) rather than the drawn pixels.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R.color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;

import roboguice.RoboGuice;

import ru.prinoto.stickman.units.*;
import ru.prinoto.stickman.widgets.NewSceneChooser;
import ru.prinoto.stickman.widgets.StickmanView;

/** The editor screen's jobs, each on a new scene opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class EditorScreenTest {

	/**
	 * Controller of the editor, kept so that insert can pause and stop it while the chooser is up
	 * and bring it back afterwards.
	 */
	private ActivityController<MainActivity> mCtl;
	private MainActivity mAct;
	private Scene mScene;
	/**
	 * Clock for the synthetic MotionEvents; it only grows. Each drag jumps it 2000 ms ahead so
	 * separate gestures stay far apart, while the double tap in the context menu test uses events
	 * only 50 ms apart.
	 */
	private long mTime = 1000;

	/** The launcher, a tap on the pack's page, then MainActivity with the intent it sent. */
	private void newScene(String pack) {
		// The launcher is built, its chooser is scrolled to the pack and its current page is
		// clicked; the intent this starts is then used to build MainActivity, as a real launch
		// would.
		NewLandingScreen2 land = Robolectric.buildActivity(NewLandingScreen2.class).setup().get();
		NewSceneChooser chooser = (NewSceneChooser) land.findViewById(R.id.land_new);
		chooser.scrollToPack(pack);
		chooser.getChildAt(chooser.getCurrentPage()).performClick();
		mCtl = Robolectric.buildActivity(MainActivity.class, shadowOf(land).getNextStartedActivity()).setup();
		mAct = mCtl.get();
		// The scene the editor's view shows; the tests assert against it directly.
		mScene = mAct.mStickmanView.getScene();
	}

	/**
	 * Runs everything posted to the main looper, so work a click schedules has happened before the
	 * next assertion.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private void click(int id) { mAct.findViewById(id).performClick(); idle(); }

	/** insert_btn, then a tap on the named item in the ItemChooser it starts; returns the new unit. */
	private Unit insert(String fullName) {
		click(R.id.insert_btn);
		Intent i = shadowOf(mAct).getNextStartedActivity();
		// The editor is paused and stopped as if covered by the chooser; restart, start and resume
		// below bring it back so that it receives the pick.
		mCtl.pause().stop();
		ItemChooser ch = Robolectric.buildActivity(ItemChooser.class, i).setup().get();
		RecyclerView rv = (RecyclerView) ((ViewGroup) ch.findViewById(R.id.item_chooser_frag_cont)).getChildAt(0);
		ItemChooserFragment2.ItemsAdapter2 ad = (ItemChooserFragment2.ItemsAdapter2) rv.getAdapter();
		// Walks the chooser's adapter for the row whose Manifest.Item has this full name; rows
		// holding anything else are skipped.
		for (int p = 0; p < ad.getItemCount(); p++) {
			if (ad.getItem(p) instanceof Manifest.Item && fullName.equals(((Manifest.Item) ad.getItem(p)).getFullName())) {
				rv.scrollToPosition(p);
				int exact = View.MeasureSpec.EXACTLY;
				// An exact 480x800 measure and layout make the RecyclerView create views for the
				// rows around p, so findViewHolderForAdapterPosition can find the row; more than
				// one child shows the rows were sized and not one row stretched over the list.
				rv.measure(View.MeasureSpec.makeMeasureSpec(480, exact), View.MeasureSpec.makeMeasureSpec(800, exact));
				rv.layout(0, 0, 480, 800);
				assertTrue("a row fills the whole list", rv.getChildCount() > 1);
				rv.findViewHolderForAdapterPosition(p).itemView.performClick();
				// Tapping a row is expected to finish the chooser.
				assertTrue(ch.isFinishing());
				mCtl.restart().start().resume();
				idle();
				Unit last = null;
				// A later match replaces an earlier one, so the last unit in the frame's list
				// whose name starts with fullName is returned, or null if there is none.
				for (Unit u : mScene.currentFrame().getUnits()) {
					if (u.getName().startsWith(fullName)) last = u;
				}
				return last;
			}
		}
		throw new AssertionError("no row " + fullName);
	}

	/** A one-finger drag on StickmanView, in scene coordinates. */
	private void drag(float x0, float y0, float x1, float y1) {
		// The drag's down time is 2000 ms after the last event, and touch adds 50 ms per event.
		// For example, mTime 1000 gives down 3000 and seven events at 3050 to 3350.
		long down = mTime += 2000;
		touch(down, MotionEvent.ACTION_DOWN, x0, y0);
		// Five moves at k/5 of the way; for example, a drag from x 100 to 140 passes 108, 116,
		// 124, 132 and 140.
		for (int k = 1; k <= 5; k++) {
			touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 5, y0 + (y1 - y0) * k / 5);
		}
		touch(down, MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	private static UPoint lastPoint(Unit u) { return u.getPoints().get(u.getPoints().size() - 1); }

	/** Selects the unit as a user does: a tap on its last point (a limb end). */
	private void tapOn(Unit u) {
		// A drag from a point to itself is a tap on that point.
		drag(lastPoint(u).x, lastPoint(u).y, lastPoint(u).x, lastPoint(u).y);
		assertSame(u, mAct.mStickmanView.getActiveUnit());
	}

	private void touch(long down, int action, float x, float y) {
		StickmanView v = mAct.mStickmanView;
		// Scene to view: the coordinate is multiplied by mDefaultMultiplier and the constant
		// offset is added. For example, multiplier 2 and x offset 10 put scene x 100 at pixel 210.
		v.dispatchTouchEvent(MotionEvent.obtain(down, mTime += 50, action,
				x * v.mDefaultMultiplier + v.mConstantXOffset, y * v.mDefaultMultiplier + v.mConstantYOffset, 0));
	}

	/**
	 * Sends the option straight to the activity with no real menu shown; the RoboMenuItem carries
	 * only the id.
	 */
	private void menu(int id) { mAct.onOptionsItemSelected(new RoboMenuItem(id)); }

	/** Taps the item with this id in the context menu on screen. */
	private void pick(int itemId) {
		idle();
		// The latest dialog's list is expected to hold MenuItems; the one with the given id is
		// clicked, and the cast fails if the list holds anything else.
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int k = 0; k < lv.getAdapter().getCount(); k++) {
			if (((MenuItem) lv.getAdapter().getItem(k)).getItemId() == itemId) {
				shadowOf(lv).performItemClick(k);
				idle();
				return;
			}
		}
		fail("no menu item " + itemId);
	}

	/** Taps the entry with this title in the QuickAction popup. */
	private void pickPopup(int titleRes) {
		// The latest popup's content view is a row of TextViews; the child whose text equals the
		// string resource is clicked.
		ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int k = 0; k < track.getChildCount(); k++) {
			if (((TextView) track.getChildAt(k)).getText().toString().equals(mAct.getString(titleRes))) {
				track.getChildAt(k).performClick();
				idle();
				return;
			}
		}
		fail(mAct.getString(titleRes));
	}

	/**
	 * Direction from start to end in degrees, -180 to 180, via atan2 of dy and dx; an edge
	 * pointing straight down the screen (y grows) gives 90.
	 */
	private static double angle(UEdge e) { return Math.toDegrees(Math.atan2(e.mEnd.y - e.mStart.y, e.mEnd.x - e.mStart.x)); }

	@Test
	public void addTwoItemsFromThePack() {
		newScene("newstickman");
		Unit man = insert("newstickman:man"), box = insert("newstickman:box");
		assertEquals(2, mScene.currentFrame().getUnits().size());
		// The inserted item is expected at the scene's horizontal middle.
		assertEquals(mScene.mSize.w / 2, box.getBasePoint().x, 0.01);
		assertTrue(man != null && mScene.getUndoManager().isUndoAvailable());
	}

	@Test
	public void selectDragRotateScaleAFigure() {
		newScene("newstickman");
		Unit man = insert("newstickman:man");
		// a limb end dragged 40 right moves; its bone keeps its length
		UPoint p = lastPoint(man);
		// The bone that ends at the dragged point, used to check that its length holds.
		UEdge edge = man.findEdgesOfPoint(p).get(0);
		double len = edge.getLength(), px = p.x;
		drag(p.x, p.y, p.x + 40, p.y);
		assertSame(man, mAct.mStickmanView.getActiveUnit());
		// Only a shift of more than 5 is required, not the full 40, because the end moves under
		// the bone-length rule and need not follow the finger exactly.
		assertTrue(p.x > px + 5);
		assertEquals(len, edge.getLength(), 0.5);

		// the rotate handler dragged a quarter turn round the centre turns the figure by 90 degrees
		UEdge first = man.getEdges().get(0);
		double a0 = angle(first);
		UPoint c = man.getCenter(), h = man.getRotateHandler().getBasePoint();
		// The target is the handle turned 90 degrees about c: the offset (dx, dy) becomes (-dy,
		// dx). For example, a handle at c + (0, -50) ends at c + (50, 0).
		drag(h.x, h.y, c.x - (h.y - c.y), c.y + (h.x - c.x));
		// Adding 360 and taking % 360 maps the change into 0..360, so a turn from 170 to -100
		// degrees still reads 90.
		assertEquals(90, (angle(first) - a0 + 360) % 360, 2);

		// the scale handler dragged to twice its distance from the centre doubles the figure
		c = man.getCenter();
		h = man.getScaleHandler().getBasePoint();
		float scale = man.getScale();
		// 2h - c is the point twice as far from c on the same line; for example, c at 100 and h at
		// 130 give 160.
		drag(h.x, h.y, 2 * h.x - c.x, 2 * h.y - c.y);
		assertEquals(2 * scale, man.getScale(), 0.05);
	}

	@Test
	public void unitContextMenuRunsEachItem() {
		newScene("newstickman");
		Unit man = insert("newstickman:man"), box = insert("newstickman:box");
		// double tap opens the unit's menu
		mTime += 2000;
		// After a 2000 ms gap, two down/up pairs 50 ms apart on the limb end form a double tap;
		// the test expects it to open the unit's menu.
		for (int k = 0; k < 2; k++) {
			touch(mTime, MotionEvent.ACTION_DOWN, lastPoint(man).x, lastPoint(man).y);
			touch(mTime, MotionEvent.ACTION_UP, lastPoint(man).x, lastPoint(man).y);
		}
		pick(R.id.menu_flip);
		assertTrue(man.mFlipped);

		menu(R.id.edit_item);
		pick(11); // "Layer" opens the layer menu
		int arrange = man.getArrange();
		// The layer goes up when canRearrange with true allows it, otherwise down; either way
		// getArrange must change.
		pick(man.getOwnFrame().canRearrange(man, true) ? R.id.menu_layer_up : R.id.menu_layer_down);
		assertTrue(arrange != man.getArrange());

		menu(R.id.edit_item);
		pick(R.id.menu_body_part);
		assertSame(mAct.getFragment("unit"), mAct.getShownFragment());

		menu(R.id.edit_item);
		pick(R.id.menu_set_face);
		assertNotNull(mAct.getSupportFragmentManager().findFragmentByTag("faces"));

		menu(R.id.edit_item);
		// Delete removes only the active unit, leaves the box in place and clears the selection.
		pick(R.id.menu_delete);
		assertFalse(mScene.currentFrame().getUnits().contains(man));
		assertTrue(mScene.currentFrame().getUnits().contains(box));
		assertNull(mAct.mStickmanView.getActiveUnit());
	}

	@Test
	public void swordHungOnTheHandIsDetachedFromTheMenu() {
		newScene("stickman");
		Unit sword = insert("stickman:sword");
		tapOn(sword);
		UPoint mh = sword.getMoveHandler().getBasePoint();
		drag(mh.x, mh.y, mh.x, mh.y + 150); // aside first, so the man's feet don't cover its handler
		Unit man = insert("stickman:man");
		// its move handler carries the sword's base onto the hand; on release it hangs there
		tapOn(sword);
		// The move handle is dragged by the offset from the sword's base to point 6 of the man, so
		// the base lands on that point.
		UPoint hand = man.getPoints().get(6), base = sword.getBasePoint();
		mh = sword.getMoveHandler().getBasePoint();
		drag(mh.x, mh.y, mh.x + hand.x - base.x, mh.y + hand.y - base.y);
		// The sword's root master being the man shows it now hangs on him.
		assertSame(man, sword.getRootMaster());

		tapOn(sword);
		menu(R.id.edit_item);
		pick(R.id.menu_detach);
		assertFalse(sword.isEnslaved());
	}

	@Test
	public void propertiesPanelFlipDeleteLayerOpacityAndBubble() {
		newScene("newstickman");
		Unit man = insert("newstickman:man");
		SpeechBubble bubble = (SpeechBubble) insert("common:bubble");
		tapOn(man);
		click(R.id.edit_btn);
		// The edit button opens the unit panel for the tapped figure; its view is kept and used
		// again later for the bubble.
		assertSame(mAct.getFragment("unit"), mAct.getShownFragment());
		View props = mAct.getFragment("unit").getView();

		props.findViewById(R.id.prop_flip).performClick();
		assertTrue(man.mFlipped);
		int arrange = man.getArrange();
		props.findViewById(man.getOwnFrame().canRearrange(man, true) ? R.id.prop_rearrange_up : R.id.prop_rearrange_down).performClick();
		assertTrue(arrange != man.getArrange());
		props.findViewById(R.id.prop_set_opacity).performClick();
		assertEquals(View.VISIBLE, props.findViewById(R.id.unit_props_opacity_lay).getVisibility());
		((SeekBar) props.findViewById(R.id.prop_opacity_bar)).setProgress(40);
		assertEquals(0.4f, man.getAlpha(), 0.001);
		props.findViewById(R.id.prop_delete).performClick();
		idle();
		assertFalse(mScene.currentFrame().getUnits().contains(man));
		// After the delete, the scene panel takes the unit panel's place.
		assertSame(mAct.getFragment("scene"), mAct.getShownFragment());

		// a tap on the bubble brings its panel back; text and colour go to the bubble
		tapOn(bubble);
		// The same panel view now serves the bubble, so its text button opens the bubble's text
		// dialog.
		props.findViewById(R.id.prop_set_text).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.bubble_text)).setText("Hello");
		// Typing alone, with no OK pressed, is expected to update the bubble's text.
		assertEquals("Hello", bubble.getText());
		dialog.findViewById(R.id.bubble_color).performClick();
		idle();
		// The colour picker is a framework DialogFragment tagged "picker" in getFragmentManager,
		// not in the support manager.
		Dialog picker = ((DialogFragment) mAct.getFragmentManager().findFragmentByTag("picker")).getDialog();
		picker.findViewById(com.lansatro.fingerpaint.R.id.gray).performClick();
		View wheel = picker.findViewById(com.lansatro.fingerpaint.R.id.picker);
		// An ACTION_UP at the wheel's centre after the gray swatch commits the colour; the bubble
		// is then expected to hold dark_grey.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, wheel.getWidth() / 2, wheel.getHeight() / 2, 0));
		idle();
		assertEquals(mAct.getResources().getColor(color.dark_grey), bubble.getColor());
	}

	@Test
	public void framesAddMoveDeleteUndo() {
		newScene("newstickman");
		insert("newstickman:man");
		click(R.id.btn_add); // at the end: a clone
		// The clone becomes the current frame, index 1.
		assertEquals(1, mScene.getCurrentIndex());
		UPoint base = mScene.currentFrame().getUnits().get(0).getBasePoint();
		float x0 = base.x;
		// Dragging the base point moves the whole figure, so its x follows the finger by 100.
		drag(x0, base.y, x0 + 100, base.y); // the base point moves the whole figure
		assertEquals(x0 + 100, base.x, 1);

		click(R.id.btn_back);
		click(R.id.btn_add); // in the middle: an interpolated frame
		assertEquals(3, mScene.getFramesNumber());
		float xm = mScene.currentFrame().getUnits().get(0).getBasePoint().x;
		// The frame inserted between the two lies strictly between the figure's two positions.
		assertTrue(xm > x0 + 1 && xm < x0 + 99);

		// a touch on the third marker of the seek bar shows frame 3
		View bar = mAct.findViewById(R.id.frame_seekbar);
		int w = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.frame_stick_sel).getWidth();
		// Marker k (counting from 0) starts at scale(5) + k * scale(12), and w / 2 aims at its
		// middle; k = 2 selects index 2. For example, at scale 1 and w 20, x is 5 + 24 + 10 = 39.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ScrProps.scale(5) + 2 * ScrProps.scale(12) + w / 2, 5, 0));
		assertEquals(2, mScene.getCurrentIndex());
		click(R.id.btn_fwd); // forward on the last frame appends one
		assertEquals(4, mScene.getFramesNumber());
		// Two steps back from index 3 reach index 1, the interpolated frame that is deleted next.
		click(R.id.btn_back);
		click(R.id.btn_back);

		click(R.id.btn_del);
		assertEquals(3, mScene.getFramesNumber());
		click(R.id.undo_btn);
		assertEquals(4, mScene.getFramesNumber());
		// The undo puts the interpolated frame back at index 1 with its figure at xm.
		assertEquals(xm, mScene.getFrameByIndex(1).getUnits().get(0).getBasePoint().x, 0.01);
	}

	@Test
	public void sceneSpeedAndSize() {
		newScene("newstickman");
		click(R.id.more);
		pickPopup(R.string.edit_scene);
		pickPopup(R.string.scene_sp);
		// The speed menu's item ids serve as indices into INTERFRAMES_NUMBER, so id 3 sets its
		// fourth value.
		pick(3);
		assertEquals(StickmanApp.getSettings().INTERFRAMES_NUMBER[3], mScene.mInterframesNum);

		menu(R.id.edit_scene);
		pick(R.id.set_scene_size);
		// The size menu's item ids are SceneSize ids, so SMALL is picked by its own id.
		pick(SceneSize.SMALL);
		assertEquals(SceneSize.findById(SceneSize.SMALL), mScene.mSize);
		// The view's viewport width follows the new scene width.
		assertEquals(mScene.mSize.w, mAct.mStickmanView.mViewport[0], 0);
	}

	@Test
	public void screenshotWritesPngAndShares() {
		newScene("newstickman");
		insert("newstickman:man");
		// Robolectric's media store refuses "_data" as Android 10+ does for apps targeting it (this one
		// targets 22); without it inserts are recorded and get a row uri.
		ShadowContentResolver.registerProviderInternal("media", null);
		menu(R.id.screenshot);
		// The screenshot folder is expected to hold exactly one PNG, as wide as the scene.
		File[] pngs = new File(StickmanApp.SCREENSHOTS_DIR).listFiles();
		assertEquals(1, pngs.length);
		assertEquals(mScene.mSize.w, BitmapFactory.decodeFile(pngs[0].getPath()).getWidth());

		// The first insert recorded by the media store: the screenshot's row.
		ShadowContentResolver.InsertStatement row = shadowOf(mAct.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
		assertEquals(pngs[0].getPath(), row.getContentValues().getAsString(MediaStore.Images.Media.DATA));
		// The share intent sits inside the chooser intent that was started, as its EXTRA_INTENT.
		Intent send = shadowOf(mAct).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The shared stream is a uri under the images collection where the row was inserted.
		assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith(row.getUri().toString()));
	}

	@Test
	public void frameCapOf100UnlessUnlimited() {
		newScene("newstickman");
		// 100 taps with no idle in between; the count stops at 100, and the idle after shows the
		// warning dialog.
		for (int k = 1; k <= 100; k++) mAct.findViewById(R.id.btn_add).performClick();
		assertEquals(100, mScene.getFramesNumber());
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// the warning leads to Settings: tick "unlimited frames" there
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(mAct).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) settings.findViewById(android.R.id.list);
		// Finds the preference keyed unlimitedFramesPref in the settings list and clicks it.
		for (int k = 0; k < lv.getAdapter().getCount(); k++) {
			if (lv.getAdapter().getItem(k) instanceof Preference
					&& "unlimitedFramesPref".equals(((Preference) lv.getAdapter().getItem(k)).getKey())) {
				shadowOf(lv).performItemClick(k);
			}
		}
		click(R.id.btn_add);
		// With the setting on, a further add goes past the cap.
		assertEquals(101, mScene.getFramesNumber());
	}

	/** A scene of two figures made current. */
	private static Scene twoFigures() {
		// Two stickman:man figures at (100, 200) and (300, 200) on the first frame; the scene is
		// made current before MainActivity is built, so the editor opens it.
		SceneManager manager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SceneManager.class);
		Scene s = manager.createScene();
		s.addUnitOnFrame(Manifest.getInstance().findByFullName("stickman:man"), new UPoint(100, 200), s.currentFrame());
		s.addUnitOnFrame(Manifest.getInstance().findByFullName("stickman:man"), new UPoint(300, 200), s.currentFrame());
		manager.setCurrentScene(s);
		return s;
	}

	@Test
	public void unitStripShowsAKnownUnitInARowThatHeldAnUnknownOne() {
		Scene s = twoFigures();
		mAct = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A name the manifest does not know, so row 1 shows an unknown unit.
		s.currentFrame().getUnits().get(1).setName("gone:thing");
		PresentUnitsFragment strip = (PresentUnitsFragment) mAct.getSupportFragmentManager().findFragmentById(R.id.scene_fragment);
		strip.init(mAct.mStickmanView, s);
		RecyclerView list = (RecyclerView) ((ViewGroup) strip.getView().findViewById(R.id.recycle_list_cont)).getChildAt(0);
		// One holder is bound first to the unknown unit and then to the known one; whatever the
		// first bind does to the row, the second must leave it visible.
		RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
		// a row that showed the unknown unit, used again for the known one
		list.getAdapter().bindViewHolder(h, 1);
		list.getAdapter().bindViewHolder(h, 0);
		assertEquals(View.VISIBLE, h.itemView.getVisibility());
	}

	@Test
	public void oldItemListOpensItsPackChoiceWithNoEditorRunning() {
		twoFigures();
		// With no editor instance, the chooser must still work on its own.
		MainActivity.sInstance = null;
		ItemChooser host = Robolectric.buildActivity(ItemChooser.class).setup().get();
		ItemChooserFragment items = new ItemChooserFragment();
		// The fragment is added and its transaction executed, so it has its list before init and
		// the clicks.
		host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_cont, items).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		items.init(new UPoint(0, 0), false);
		for (int p = 0; p < items.getListAdapter().getCount(); p++) {
			// Clicks every ConfigItem row; the test expects a dialog to be on screen after these
			// clicks.
			if (items.getListAdapter().getItem(p) instanceof Manifest.ConfigItem) items.onListItemClick(items.getListView(), null, p, p);
		}
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
