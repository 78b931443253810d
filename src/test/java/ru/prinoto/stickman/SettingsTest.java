/*
 * Robolectric tests that drive Settings the way a user reaches it: each test builds the editor,
 * opens Settings through the editor's "more" popup, taps preference rows by key, and then checks
 * the effect elsewhere. The effects checked are the requested orientation, the landing pack list,
 * the item chooser rows, the figure view's line colours and the About texts. setUp gives every
 * editor a scene holding one figure to draw. tearDown undoes the process-wide state a test may
 * change: kids mode and the extra pack directory. After each step the helpers run the paused main
 * looper, so posted work has finished before the next assertion.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import roboguice.RoboGuice;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.utils.AskForTextDialog;
import ru.prinoto.stickman.widgets.NewSceneChooser;

/** Issue 14: Settings (SettingsFragment) opened from the editor, its effects, and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// The manager comes from the injector, so this is the same SceneManager instance the
		// activities get.
		SceneManager manager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SceneManager.class);
		Scene s = manager.createScene();
		// One "stickman:man" figure at (200, 300) on the current frame, so the editor's figure
		// view has lines to draw in lineColours.
		s.addUnitOnFrame(Manifest.getInstance().findByFullName("stickman:man"), new UPoint(200, 300), s.currentFrame());
		// Made current before any editor is built, so every editor() in a test opens on this
		// scene.
		manager.setCurrentScene(s);
	}

	/**
	 * Runs even when a test fails; otherwise kids mode or the extra pack would leak into later
	 * tests in the same process.
	 */
	@After
	public void tearDown() throws Exception {
		// the manifest and the hidden packs are process-wide
		FileUtils.deleteDirectory(new File(StickmanApp.PACKS_DIR, "lansatro.vio"));
		StickmanApp.setKidsMode(false);
	}

	/**
	 * Runs every task queued on the paused main looper; callers use it after clicks and activity
	 * setup.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call builds a new MainActivity; tests call it again after a change to see what a
	 * freshly created editor reads from the settings.
	 */
	static MainActivity editor() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** The editor's more -> Settings, then the started screen. */
	static Settings openFromEditor(MainActivity main) {
		main.findViewById(R.id.more).performClick();
		// The "more" popup is the latest PopupWindow the shadow application recorded.
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The fourth row (index 3) is taken to be Settings; the assertion on the started class
		// below catches a reordered menu.
		popup.getChildAt(3).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), i.getComponent().getClassName());
		// Robolectric only records the started intent, so the Settings activity is built from it
		// here.
		Settings s = Robolectric.buildActivity(Settings.class, i).setup().get();
		idle();
		return s;
	}

	/** Taps the preference row with this key. */
	static void click(Activity settings, String key) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// Walks the adapter rather than the visible children, so the row is found by its
		// Preference key; the clicked child is then offset by the first visible position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object p = list.getAdapter().getItem(i);
			if (p instanceof Preference && key.equals(((Preference) p).getKey())) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				idle();
				return;
			}
		}
		// Reached only when no row carries the key, which fails the test with that key in the
		// message.
		fail("no preference " + key);
	}

	/**
	 * Collects the text of every TextView depth-first, empty ones included, into out, and returns
	 * out so a call can be chained.
	 */
	private static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/**
	 * The editor starts in portrait; item 1 of the orientation dialog must make a newly built
	 * editor request landscape.
	 */
	@Test
	public void settingsOpenFromTheEditorAndTheOrientationChosenIsHonoured() {
		Settings settings = openFromEditor(editor());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, editor().getRequestedOrientation());
		click(settings, "orientation");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, editor().getRequestedOrientation());
	}

	@Test
	public void kidsModeHidesMatureItemsAndRefreshesTheLanding() throws Exception {
		// A pack directory holding a logo and an empty manifest, which the landing's pack chooser
		// counts; tearDown deletes it.
		File vio = new File(StickmanApp.PACKS_DIR, "lansatro.vio");
		vio.mkdirs();
		IOUtils.copyFromAssets(RuntimeEnvironment.getApplication().getAssets(),
				"scenes/stickman/thumb_hdpi.png", new File(vio, "logo.png").getPath());
		java.nio.file.Files.write(new File(vio, "manifest.xml").toPath(), "<manifest/>".getBytes());
		// The landing is built before kids mode is switched on, and its adapter is counted again
		// afterwards, so the test checks that the existing landing refreshes.
		NewLandingScreen2 land = Robolectric.buildActivity(NewLandingScreen2.class).setup().get();
		NewSceneChooser packs = (NewSceneChooser) land.findViewById(R.id.land_new);
		int shown = packs.mAdapter.getCount();

		MainActivity main = editor();
		assertTrue(itemsChooserTexts(main).contains("Sword"));
		click(openFromEditor(main), "kidsMode");
		idle();
		// Kids mode must drop exactly one entry from the landing, and the item chooser must keep
		// "Stickman" but lose "Sword".
		assertEquals(shown - 1, packs.mAdapter.getCount());
		List<String> items = itemsChooserTexts(main);
		assertTrue(items.contains("Stickman"));
		assertFalse(items.contains("Sword"));
	}

	/** insert -> the items chooser; the names of all its rows. */
	private static List<String> itemsChooserTexts(MainActivity main) {
		main.findViewById(R.id.insert_btn).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		// The insert button starts ItemChooser; it is built from the recorded intent.
		ItemChooser chooser = Robolectric.buildActivity(ItemChooser.class, i).setup().get();
		idle();
		RecyclerView list = (RecyclerView) ((ViewGroup) chooser.findViewById(R.id.item_chooser_frag_cont)).getChildAt(0);
		RecyclerView.Adapter a = list.getAdapter();
		List<String> names = new ArrayList<String>();
		// Every adapter position gets a view holder created and bound through the adapter itself,
		// so each row is counted whether or not it was laid out.
		for (int p = 0; p < a.getItemCount(); p++) {
			RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(p));
			a.bindViewHolder(h, p);
			texts(h.itemView, names);
		}
		return names;
	}

	@Test
	public void skeletonColourPickedInSettingsDrawsTheFigures() {
		MainActivity main = editor();
		// The colour the settings hold before the change; a new editor must draw with it first.
		int before = StickmanApp.getSettings().mSkeletonColor;
		assertTrue(lineColours(main).contains(before));

		Settings settings = openFromEditor(main);
		click(settings, "skeletonPref");
		DialogFragment picker = (DialogFragment) settings.getFragmentManager().findFragmentByTag("picker");
		View wheel = picker.getView().findViewById(com.lansatro.fingerpaint.R.id.picker);
		// a touch on the left of the colour wheel moves the pointer there; lifting picks it
		float x = wheel.getWidth() * 0.1f, y = wheel.getHeight() / 2f;
		// A touch at 10% of the wheel's width and half its height. DOWN, MOVE and UP all go to the
		// same point, 20 ms apart (t, t+20, t+40), and the lift picks the colour.
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int k = 0; k < 3; k++) wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, actions[k], x, y, 0));
		idle();

		int picked = StickmanApp.getSettings().mSkeletonColor;
		// The pick must change the stored colour, and a new editor must draw the new colour and no
		// longer the old one.
		assertNotEquals(before, picked);
		Set<Integer> colours = lineColours(editor());
		assertTrue(colours.contains(picked));
		assertFalse(colours.contains(before));
	}

	/** The colours the editor's figure view draws its lines in. */
	private static Set<Integer> lineColours(MainActivity main) {
		// Replaces drawLine on the canvas to record each paint colour without drawing; lines drawn
		// through other Canvas calls are not seen.
		final Set<Integer> colours = new HashSet<Integer>();
		View v = main.mStickmanView;
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				colours.add(paint.getColor());
			}
		});
		return colours;
	}

	/**
	 * The edit box starts with "Hi" and is changed to "Bye"; apply must pass the edited text to
	 * setText and dismiss the dialog.
	 */
	@Test
	public void askForTextDialogHandsBackTheEditedTextOnOk() {
		// A one-slot array, so the anonymous callback can store the text it receives.
		final String[] got = {null};
		AskForTextDialog d = new AskForTextDialog(Robolectric.buildActivity(Activity.class).setup().get(), "Hi",
				new AskForTextDialog.ICallback() {
					public void setText(String text) { got[0] = text; }
					public void cancel() {}
				});
		d.show();
		((EditText) d.findViewById(R.id.speech)).setText("Bye");
		d.findViewById(R.id.apply).performClick();
		assertEquals("Bye", got[0]);
		assertFalse(d.isShowing());
	}

	/**
	 * About is checked two ways: as the activity Settings starts, whose texts must include the app
	 * name, and as the LandingScreen help dialog, whose message must start with it.
	 */
	@Test
	public void aboutOpensFromSettingsAndAsTheLandingDialog() {
		Settings settings = openFromEditor(editor());
		click(settings, "about");
		Intent i = shadowOf(settings).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, i).setup().get();
		String appname = about.getString(R.string.appname);
		assertTrue(texts(about.getWindow().getDecorView(), new ArrayList<String>()).toString().contains(appname));

		LandingScreen land = Robolectric.buildActivity(LandingScreen.class).setup().get();
		land.findViewById(R.id.land_help).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().startsWith(appname));
	}
}
