/*
 * Starts the launcher NewLandingScreen2 under Robolectric with native graphics, so drawing
 * produces real pixels. The first test checks that the pack chooser holds one entry per available
 * scene spread over five pages, prints the visible texts and saves a 480x800 render to
 * target/screen.png. The second puts a bare pack on disk and checks that the chooser still builds
 * a row for it and how ExternalPack names its files.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansatro.commons.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.widgets.NewSceneChooser;

/**
 * Starts the app as Android does: Robolectric creates StickmanApp, then the launcher. Writes
 * target/screen.png and prints the texts on the screen (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void launcherShowsThePacks() throws Exception {
		NewLandingScreen2 activity = Robolectric.buildActivity(NewLandingScreen2.class).setup().get();
		View root = activity.getWindow().getDecorView();

		NewSceneChooser chooser = (NewSceneChooser) root.findViewById(R.id.land_new);
		// Five pages follow from how many scenes getAvailableScenes returns; adding or removing
		// bundled scenes changes both counts.
		assertEquals(SceneManager.getAvailableScenes().size(), chooser.mAdapter.getCount());
		assertEquals(5, chooser.getPageCount());

		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("Screen texts: " + texts);
		assertTrue(texts.toString(), texts.size() > 0);

		// The decor view is measured and laid out at exactly 480x800 before drawing, so the render
		// fills the whole bitmap whatever the emulated display size is.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	/** A pack put in place without its logo; its item and background names hold "ati" and "zip" inside. */
	@Test
	public void packWithoutLogoShowsAndKeepsItsNames() throws Exception {
		// A pack with empty items and bgs files and no logo or manifest; it is deleted in finally
		// because PACKS_DIR is shared across tests.
		File pack = new File(StickmanApp.PACKS_DIR, "friend.words");
		new File(pack, "items").mkdirs();
		new File(pack, "bgs").mkdirs();
		new File(pack, "items/creation.ati").createNewFile();
		new File(pack, "bgs/unzipped.zip").createNewFile();
		try {
			NewLandingScreen2 activity = Robolectric.buildActivity(NewLandingScreen2.class).setup().get();
			NewSceneChooser chooser = (NewSceneChooser) activity.findViewById(R.id.land_new);
			// The chooser's positions follow the order of getAvailableScenes, so the pack's index
			// there addresses its row.
			int at = SceneManager.getAvailableScenes().indexOf("friend.words");
			assertTrue(chooser.mAdapter.getView(at, null, chooser) instanceof ViewGroup);
			// Only the final extension is dropped: "creation.ati" gives "creation" and
			// "unzipped.zip" gives "friend.words:unzipped", so "ati" and "zip" inside a name
			// survive.
			assertEquals(Arrays.asList("creation"), ExternalPack.getItemsNames("friend.words"));
			assertEquals(Arrays.asList("friend.words:unzipped"), ExternalPack.getPackBgs("friend.words"));
		} finally {
			FileUtils.deleteDirectory(pack);
		}
	}

	/**
	 * Skips any view that is not VISIBLE together with its whole subtree, and skips empty texts.
	 */
	private static void collectTexts(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), texts);
			}
		}
	}
}
