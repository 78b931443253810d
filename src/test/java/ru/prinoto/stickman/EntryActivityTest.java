/*
 * Opens files as another app would, with ACTION_VIEW intents, and checks where EntryActivity
 * stores them and what it starts next. The zip helper builds archives on the fly from name/content
 * pairs, and item fills one with the stickman figure's asset files. Before building the activity,
 * open asserts that the package manager resolves the intent to EntryActivity. Scenes are expected
 * in SAVED_DIR under their metadata name, items in CUSTOM_ITEMS_DIR and packs under PACKS_DIR.
 * Names that leave those folders, and files that are not zips, must end the activity with nothing
 * started and nothing written.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.widgets.StickmanView;

/** Issue 5, job 3: files opened from outside (VIEW intent with a file or content URI) go to EntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	/**
	 * Folder the opened files are written to; zip creates it when needed.
	 */
	private static final File OUTSIDE = new File(StickmanApp.APP_DIR, "Download");

	/** Writes a zip of name/content pairs; content is a String or byte[]. */
	private static File zip(String fileName, Object... entries) throws Exception {
		OUTSIDE.mkdirs();
		File f = new File(OUTSIDE, fileName);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
		// Entries come in pairs: the entry name at an even index, its content right after, and
		// Strings are written as UTF-8. For example, ("items/", "") makes a folder entry with no
		// content.
		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry((String) entries[i]));
			Object c = entries[i + 1];
			zos.write(c instanceof String ? ((String) c).getBytes("UTF-8") : (byte[]) c);
			zos.closeEntry();
		}
		zos.close();
		return f;
	}

	private static byte[] asset(String path) throws Exception {
		return RuntimeEnvironment.getApplication().getAssets().open(path).readAllBytes();
	}

	/** A custom item as the figure editor writes it: the stickman figure under another name. */
	private static Object[] item(String name) throws Exception {
		String[] files = {"model.xml", "assets.xml", "bone35.png", "bone44.png", "bone60.png", "head.png", "thumb.png"};
		// Seven files take 14 slots, plus 2 for the name entry: 16 in all.
		Object[] entries = new Object[files.length * 2 + 2];
		for (int i = 0; i < files.length; i++) {
			entries[2 * i] = files[i];
			entries[2 * i + 1] = asset("scenes/stickman/man/" + files[i]);
		}
		// An empty entry named after the item plus .name; the test expects the preview to use that
		// name.
		entries[entries.length - 2] = name + ".name";
		entries[entries.length - 1] = "";
		return entries;
	}

	private static EntryActivity open(File f) {
		return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
	}

	/** Opens the intent only where the package manager resolves it to EntryActivity, as Android does. */
	private static EntryActivity open(Intent i) {
		// The resolve step checks that the manifest's filters really route this intent to
		// EntryActivity; it fails when no filter matches.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
		assertEquals(EntryActivity.class.getName(), info.activityInfo.name);
		return Robolectric.buildActivity(EntryActivity.class, i).setup().get();
	}

	private static List<String> saved() {
		// File names in SAVED_DIR, compared in list order before and after the refused files.
		return Arrays.asList(new File(StickmanApp.SAVED_DIR).list());
	}

	@Test
	public void sceneIsCopiedToSavedUnderItsMetadataNameAndPreviewed() throws Exception {
		// model.xml taken from the bundled Demo scene, so the archive holds a real scene model.
		byte[] model = ZipUtils.fetchFileAsByteArray(StickmanApp.SAVED_DIR + "/Demo.ats", "model.xml").toByteArray();
		// The metadata name, not the file name sent.ats, decides the saved file's name.
		File f = zip("sent.ats", "model.xml", model, "metadata.txt", "{\"mName\":\"friend film\"}");
		// as the app itself shares a scene: a content URI with its zip type
		Uri attachment = Uri.parse("content://mail/attachment/1");
		// The stream is registered once and read once, by the second intent.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(attachment, new FileInputStream(f));
		Intent[] sent = {new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)),
				new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/x-zip-compressed")};

		for (Intent i : sent) {
			EntryActivity entry = open(i);
			// Both routes must end at the same file; it is deleted after each pass so the second
			// pass cannot pass on the first one's copy.
			File dest = new File(StickmanApp.SAVED_DIR, "friend film.ats");
			// Equal length shows the archive was copied whole.
			assertEquals(f.length(), dest.length());
			Intent preview = shadowOf(entry).getNextStartedActivity();
			assertEquals(FullPreview.class.getName(), preview.getComponent().getClassName());
			assertEquals(dest.getAbsolutePath(), preview.getStringExtra("full_path"));
			assertTrue(entry.isFinishing());
			dest.delete();
		}
	}

	@Test
	public void itemGoesToCustomItemsAndIsPreviewed() throws Exception {
		EntryActivity entry = open(zip("hero.ati", item("hero")));
		assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "hero.ati").exists());
		Intent i = shadowOf(entry).getNextStartedActivity();
		assertEquals("hero", i.getStringExtra(ItemPreview.ITEM_EXTRA));
		assertTrue(entry.isFinishing());

		ItemPreview preview = Robolectric.buildActivity(ItemPreview.class, i).setup().get();
		StickmanView view = (StickmanView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
		// The previewed unit's name is expected to start with "@:hero".
		assertTrue(view.getScene().currentFrame().getUnits().get(0).getName().startsWith("@:hero"));
	}

	@Test
	public void packJoinsThePacks() throws Exception {
		EntryActivity entry = open(zip("fun.atp", "meta.txt", "{\"mSysName\":\"friend.fun\",\"version\":1}",
				"manifest.xml", "<manifest><item sname=\"hero\" fullname=\"friend.fun:hero\"/></manifest>",
				"logo.png", asset("scenes/stickman/thumb_hdpi.png"), "items/", "", "items/hero.ati", "x"));
		assertTrue(entry.isFinishing());
		// A pack starts no preview, unlike scenes and items.
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertTrue(SceneManager.getAvailableScenes().contains("friend.fun"));
		assertEquals(Arrays.asList("hero"), ExternalPack.getItemsNames("friend.fun"));
		// The pack's manifest entry is expected to be findable by its full name right after the
		// import.
		assertNotNull(Manifest.getInstance().findByFullName("friend.fun:hero"));
		// the manifest is process-wide
		FileUtils.deleteDirectory(new File(StickmanApp.PACKS_DIR, "friend.fun"));
		Manifest.getInstance().load();
	}

	@Test
	public void namesLeavingTheFolderAndFilesThatAreNoZipAreRefused() throws Exception {
		// Snapshot of SAVED_DIR taken before anything is opened.
		List<String> before = saved();
		File[] refused = {
				zip("evil.ati", item("../../evil")),
				zip("evil.ats", "model.xml", "<scene/>", "metadata.txt", "{\"mName\":\"../../evil\"}"),
				zip("evil.atp", "meta.txt", "{\"mSysName\":\"../evil.pack\"}", "items/", ""),
				new File(OUTSIDE, "text.ats")};
		// A plain text file under an .ats name.
		java.nio.file.Files.write(refused[3].toPath(), "not a zip".getBytes());
		for (File f : refused) {
			EntryActivity entry = open(f);
			assertTrue(f.getName(), entry.isFinishing());
			assertNull(f.getName(), shadowOf(entry).getNextStartedActivity());
		}
		// SAVED_DIR must list exactly the same names as before.
		assertEquals(before, saved());
		assertFalse(new File(StickmanApp.CUSTOM_ITEMS_DIR, "../../evil.ati").exists());
		assertFalse(new File(StickmanApp.SAVED_DIR, "../../evil.ats").exists());
		// Neither the item, the scene nor the pack may land outside its folder.
		assertFalse(new File(StickmanApp.PACKS_DIR, "../evil.pack").exists());
	}
}
