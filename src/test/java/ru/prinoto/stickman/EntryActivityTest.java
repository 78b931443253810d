package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import roboguice.RoboGuice;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.widgets.StickmanView;

/** Issue 5, job 3: files opened from outside (VIEW intent with a file URI) go to EntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	private static final File OUTSIDE = new File(StickmanApp.APP_DIR, "Download");

	/** Writes a zip of name/content pairs; content is a String or byte[]. */
	private static File zip(String fileName, Object... entries) throws Exception {
		OUTSIDE.mkdirs();
		File f = new File(OUTSIDE, fileName);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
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
		InputStream is = RuntimeEnvironment.getApplication().getAssets().open(path);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;) bos.write(buf, 0, n);
		is.close();
		return bos.toByteArray();
	}

	/** A custom item as the figure editor writes it: the stickman figure under another name. */
	private static Object[] item(String name) throws Exception {
		String dir = "scenes/stickman/man/";
		return new Object[] {"model.xml", asset(dir + "model.xml"), "assets.xml", asset(dir + "assets.xml"),
				"bone35.png", asset(dir + "bone35.png"), "bone44.png", asset(dir + "bone44.png"),
				"bone60.png", asset(dir + "bone60.png"), "head.png", asset(dir + "head.png"),
				"thumb.png", asset(dir + "thumb.png"), name + ".name", ""};
	}

	private static EntryActivity open(File f) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
		return Robolectric.buildActivity(EntryActivity.class, i).setup().get();
	}

	private static List<String> saved() {
		return Arrays.asList(new File(StickmanApp.SAVED_DIR).list());
	}

	@Test
	public void sceneIsCopiedToSavedUnderItsMetadataNameAndPreviewed() throws Exception {
		SceneManager manager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SceneManager.class);
		Scene s = manager.createScene();
		s.addUnitOnFrame(Manifest.getInstance().findByFullName("stickman:man"), new UPoint(100, 200), s.currentFrame());
		manager.setCurrentScene(s);
		byte[] model = ZipUtils.fetchFileAsByteArray(manager.doSave("src", null), "model.xml").toByteArray();
		File f = zip("sent.ats", "model.xml", model, "metadata.txt", "{\"mName\":\"friend film\"}");

		EntryActivity entry = open(f);
		File dest = new File(StickmanApp.SAVED_DIR, "friend film.ats");
		assertEquals(f.length(), dest.length());
		Intent preview = shadowOf(entry).getNextStartedActivity();
		assertEquals(FullPreview.class.getName(), preview.getComponent().getClassName());
		assertEquals(dest.getAbsolutePath(), preview.getStringExtra("full_path"));
		assertTrue(entry.isFinishing());
		assertEquals(1, manager.loadFromPath(dest.getAbsolutePath()).currentFrame().getUnits().size());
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
		assertTrue(view.getScene().currentFrame().getUnits().get(0).getName().startsWith("@:hero"));
	}

	@Test
	public void packJoinsThePacks() throws Exception {
		Object[] hero = item("hero");
		ByteArrayOutputStream ati = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(ati);
		for (int i = 0; i < hero.length; i += 2) {
			zos.putNextEntry(new ZipEntry((String) hero[i]));
			zos.write(hero[i + 1] instanceof String ? new byte[0] : (byte[]) hero[i + 1]);
			zos.closeEntry();
		}
		zos.close();
		EntryActivity entry = open(zip("fun.atp", "meta.txt", "{\"mSysName\":\"friend.fun\",\"version\":1}",
				"manifest.xml", "<manifest><item sname=\"hero\" fullname=\"friend.fun:hero\"/></manifest>",
				"logo.png", asset("scenes/stickman/thumb_hdpi.png"), "items/", "", "items/hero.ati", ati.toByteArray()));
		assertTrue(entry.isFinishing());
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertTrue(SceneManager.getAvailableScenes().contains("friend.fun"));
		assertEquals(Arrays.asList("hero"), ExternalPack.getItemsNames("friend.fun"));
		assertNotNull(Manifest.getInstance().findByFullName("friend.fun:hero"));
		// the manifest is process-wide
		FileUtils.deleteDirectory(new File(StickmanApp.PACKS_DIR, "friend.fun"));
		Manifest.getInstance().load();
	}

	@Test
	public void namesLeavingTheFolderAndFilesThatAreNoZipAreRefused() throws Exception {
		List<String> before = saved();
		File[] refused = {
				zip("evil.ati", item("../../evil")),
				zip("evil.ats", "model.xml", "<scene/>", "metadata.txt", "{\"mName\":\"../../evil\"}"),
				zip("evil.atp", "meta.txt", "{\"mSysName\":\"../evil.pack\"}", "items/", ""),
				zip("slip.atp", "meta.txt", "{\"mSysName\":\"slip.pack\"}", "items/", "", "../../../evil.ati", "x"),
				new File(OUTSIDE, "text.ats")};
		java.nio.file.Files.write(refused[4].toPath(), "not a zip".getBytes());
		for (File f : refused) {
			EntryActivity entry = open(f);
			assertTrue(f.getName(), entry.isFinishing());
			assertNull(f.getName(), shadowOf(entry).getNextStartedActivity());
		}
		assertEquals(before, saved());
		assertFalse(new File(StickmanApp.CUSTOM_ITEMS_DIR, "../../evil.ati").exists());
		assertFalse(new File(StickmanApp.SAVED_DIR, "../../evil.ats").exists());
		assertFalse(new File(StickmanApp.PACKS_DIR, "../evil.pack").exists());
		assertFalse(new File(StickmanApp.PACKS_DIR, "../../evil.ati").exists());
		assertFalse(new File(StickmanApp.PACKS_DIR, "slip.pack").exists());
	}
}
