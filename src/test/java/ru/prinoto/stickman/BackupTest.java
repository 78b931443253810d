/*
 * Drives the backup and restore preferences of the Settings screen under Robolectric and checks
 * both the zip they write under the app folder and the files a restore brings back. Each test
 * starts with a fresh current scene, no archive on disk and a Settings screen that is set up. The
 * click helper taps a preference and returns the message of the alert it must show. AsyncTask
 * bodies run at once on the calling thread, so a click's work has finished before its dialog is
 * read. The last test queues that work instead, so it can run after its screen is destroyed.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import roboguice.RoboGuice;

/** Issue 5, job 4: backup and restore from Settings (SettingsFragment -> utils/Backup). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/** The name the backup has always been written under, so older backups are found too. */
	private static final File ARCHIVE = new File(StickmanApp.APP_DIR, "BACKUP.ZIP");
	/**
	 * The injected SceneManager; its doSave writes the scenes that the backup must pick up, and it
	 * returns the saved path.
	 */
	private SceneManager mManager;
	private Settings mSettings;

	@Before
	public void setUp() {
		// Makes each AsyncTask body run inline on the test thread, so backup and restore both end
		// inside the click that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mManager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SceneManager.class);
		// Makes a new scene current for the doSave calls in the tests.
		mManager.setCurrentScene(mManager.createScene());
		// Removes any archive left by an earlier test, so the restore-without-archive case really
		// finds none.
		ARCHIVE.delete();
		mSettings = Robolectric.buildActivity(Settings.class).setup().get();
		SettingsTest.idle();
	}

	/**
	 * Taps the preference with this key, asserts that the latest alert is on screen and returns
	 * its text, which the tests compare with string resources.
	 */
	private CharSequence click(String key) {
		SettingsTest.click(mSettings, key);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return shadowOf(d).getMessage();
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void backupThenRestoreBringsBackWhatIsMissingAndKeepsWhatIsThere() throws Exception {
		File a = new File(mManager.doSave("a", null));
		File b = new File(mManager.doSave("b", null));
		// A custom item file placed by hand, so the backup must also cover CUSTOM_ITEMS_DIR and
		// not only the saved scenes.
		File item = new File(StickmanApp.CUSTOM_ITEMS_DIR, "hero.ati");
		Files.write(item.toPath(), "item".getBytes());
		// Kept so the restored copy of a can be compared byte for byte.
		byte[] aBytes = read(a);

		assertEquals(mSettings.getString(R.string.backup_is_ready), click("backup"));
		ZipFile zip = new ZipFile(ARCHIVE);
		// Entries are looked up by bare file name, so the archive is expected to hold both
		// folders' files with no folder prefix.
		for (String e : new String[] {"a.ats", "b.ats", "hero.ati"}) assertNotNull(e, zip.getEntry(e));
		zip.close();

		// a and the item go missing, while b is replaced by different content; the restore must
		// recreate the first two and leave b's "newer" content untouched.
		a.delete();
		item.delete();
		b.delete();
		Files.write(b.toPath(), "newer".getBytes());
		assertEquals(mSettings.getString(R.string.restore_is_ready), click("restoreFromBackup"));
		assertArrayEquals(aBytes, read(a));
		assertEquals("item", new String(read(item)));
		assertEquals("newer", new String(read(b)));
	}

	@Test
	public void restoreWithoutArchiveFailsAndNamesLeavingTheFoldersAreSkipped() throws Exception {
		// With no archive present, the restore answers with the no-backup error instead of the
		// ready message.
		assertEquals(mSettings.getString(R.string.error_no_backup_file), click("restoreFromBackup"));

		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(ARCHIVE));
		// Two of the names climb out of the target folder with ..; only ok.ats is a plain name.
		for (String e : new String[] {"../evil.ats", "../../evil.ati", "ok.ats"}) {
			zos.putNextEntry(new ZipEntry(e));
			zos.write(e.getBytes());
			zos.closeEntry();
		}
		zos.close();
		// The restore still reports success, so the bad entries are expected to be skipped one by
		// one rather than failing the whole run.
		assertEquals(mSettings.getString(R.string.restore_is_ready), click("restoreFromBackup"));
		assertTrue(new File(StickmanApp.SAVED_DIR, "ok.ats").exists());
		// These paths resolve outside SAVED_DIR and CUSTOM_ITEMS_DIR, so their absence shows the
		// entries were not written.
		assertFalse(new File(StickmanApp.SAVED_DIR, "../evil.ats").exists());
		assertFalse(new File(StickmanApp.CUSTOM_ITEMS_DIR, "../../evil.ati").exists());
	}

	@Test
	public void backupAndRestoreEndingAfterTheScreenClosedShowNothing() throws Exception {
		File a = new File(mManager.doSave("a", null));
		// A first backup on the live screen shows its dialog; that dialog is kept so the test can
		// prove that nothing newer appears later.
		click("backup");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		List<Runnable> queued = new ArrayList<>();
		// From here on, tasks are collected instead of run: index 0 becomes the backup below and
		// index 1 the restore.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class).setup();
		SettingsTest.idle();
		SettingsTest.click(c.get(), "backup");
		SettingsTest.click(c.get(), "restoreFromBackup");
		// Destroys the second screen before either task runs, so both finish with no screen left
		// to show a dialog on.
		c.pause().stop().destroy();
		queued.get(0).run();
		// Deleting a between the two tasks lets a's return show that the restore still ran to its
		// end after the screen was gone.
		a.delete();
		queued.get(1).run();
		SettingsTest.idle();
		assertTrue(a.exists());
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}
}
