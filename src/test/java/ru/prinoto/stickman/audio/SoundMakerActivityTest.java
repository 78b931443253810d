/*
 * Tests the editor's sound screen end to end. Each test opens the editor on a new "stickman" scene
 * with a given number of frames and goes through more -> edit scene -> add audio. It then picks a
 * method (voice, a listed tune, a file from the picker, or delete) and applies it. Most tests then
 * save the scene, check the saved zip's entries and compare them with the AudioData of the scene
 * reloaded from that save. The public static helpers are also used by the background tests.
 */
package ru.prinoto.stickman.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.prinoto.stickman.MainActivity;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.R;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

@RunWith(RobolectricTestRunner.class)
public class SoundMakerActivityTest {

	@Before
	public void setUp() {
		// Paused-looper AsyncTasks run on the calling thread, so their results are there when the
		// next line checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * The new scene already has one frame, so the loop starts at 1: openEditor(3) clicks add
	 * twice.
	 */
	public static MainActivity openEditor(int frames) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.EXTRA_LOAD_NEW, "stickman");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		for (int k = 1; k < frames; k++) {
			main.findViewById(R.id.btn_add).performClick();
		}
		return main;
	}

	/**
	 * Opens "more", then for each title clicks the matching row of the latest popup; a click that
	 * opens a submenu makes that submenu the latest popup for the next title. A title with no
	 * matching row is passed over without a click, and every row must be a TextView.
	 */
	public static void clickMenu(MainActivity main, int... titles) {
		main.findViewById(R.id.more).performClick();
		for (int t : titles) {
			PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			ViewGroup g = (ViewGroup) w.getContentView();
			for (int k = 0; k < g.getChildCount(); k++) {
				if (((TextView) g.getChildAt(k)).getText().toString().equals(main.getString(t))) {
					g.getChildAt(k).performClick();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Goes through edit scene -> add audio and builds SoundMakerActivity from the intent the
	 * editor recorded.
	 */
	static SoundMakerActivity openSoundMaker(MainActivity main) {
		clickMenu(main, R.string.edit_scene, R.string.add_audio);
		Intent next = shadowOf(main).getNextStartedActivity();
		SoundMakerActivity sm = Robolectric.buildActivity(SoundMakerActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return sm;
	}

	/**
	 * Looks up a view inside the fragment tagged "method" (the method chooser); this fails with a
	 * NullPointerException if that fragment is not shown.
	 */
	static View methodView(SoundMakerActivity sm, int id) {
		return sm.getSupportFragmentManager().findFragmentByTag("method").getView().findViewById(id);
	}

	@Test
	public void recordVoiceSavedAndLoaded() throws Exception {
		MainActivity main = openEditor(3);
		SoundMakerActivity sm = openSoundMaker(main);
		methodView(sm, R.id.audio_method_voice).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The fake microphone fills every requested sample with 1000; the latch ensures at least
		// one read has happened before stop is clicked.
		CountDownLatch heard = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				Arrays.fill(a, off, off + size, (short) 1000);
				heard.countDown();
				return size;
			}
		});
		sm.findViewById(R.id.recaudio).performClick();
		assertTrue(heard.await(5, TimeUnit.SECONDS));
		sm.findViewById(R.id.stopaudio).performClick();
		sm.findViewById(R.id.audio_apply).performClick();
		assertTrue(sm.isFinishing());

		// the microphone's samples, as 16-bit PCM after the 44-byte WAV header
		byte[] wav = entry(save("voice test"), "voice.wav");
		assertEquals("RIFF", new String(wav, 0, 4));
		// A 16-bit little-endian sample: low byte wav[44] | high byte wav[45] << 8. For 1000 =
		// 0x03E8 that is 0xE8 | 0x03 << 8.
		assertEquals(1000, (wav[44] & 0xff) | (wav[45] << 8));
		// Saved as "voice test" but reopened as "voice_test", so the test relies on the save
		// name's space becoming an underscore.
		AudioData loaded = reopen("voice_test");
		assertTrue(AudioManager.getInstance().hasVoiceRecorded());
		assertArrayEquals(wav, Files.readAllBytes(new File(loaded.mVoicePath).toPath()));
	}

	/**
	 * doSave returns the path of the zip it wrote, which entry() opens.
	 */
	public static String save(String name) throws Exception {
		return StickmanApp.sInstance.mSceneManager.doSave(name, null);
	}

	/**
	 * Builds a new editor loading the save; the load replaces the manager's current scene, whose
	 * audio data is returned.
	 */
	static AudioData reopen(String name) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.EXTRA_LOAD_SAVED, name);
		Robolectric.buildActivity(MainActivity.class, open).setup();
		return StickmanApp.sInstance.mSceneManager.getCurrentScene().mAudioData;
	}

	/**
	 * Returns null when the zip has no such entry; deleteSound relies on that.
	 */
	public static byte[] entry(String zipPath, String name) throws Exception {
		try (ZipFile zip = new ZipFile(zipPath)) {
			ZipEntry e = zip.getEntry(name);
			return e == null ? null : zip.getInputStream(e).readAllBytes();
		}
	}

	/**
	 * Switches the method chooser to music and returns its list.
	 */
	static ListView musicList(SoundMakerActivity sm) {
		methodView(sm, R.id.audio_method_music).performClick();
		return (ListView) methodView(sm, R.id.audio_method_list);
	}

	@Test
	public void tuneKeptAfterSaveAndLoad() throws Exception {
		MainActivity main = openEditor(2);
		SoundMakerActivity sm = openSoundMaker(main);
		// List position 1 is expected to be the bundled battle tune: the saved music.mp3 and the
		// reloaded file must match its bytes.
		musicList(sm).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		sm.findViewById(R.id.audio_apply).performClick();

		byte[] battle = main.getAssets().open("music/battle.mp3").readAllBytes();
		assertArrayEquals(battle, entry(save("tune"), "music.mp3"));
		AudioData loaded = reopen("tune");
		assertTrue(AudioManager.getInstance().hasMusicSelected());
		assertArrayEquals(battle, Files.readAllBytes(new File(AudioManager.getMusicFullPath(loaded)).toPath()));
	}

	@Test
	public void fileChosenInPicker() throws Exception {
		File tune = new File(Environment.getExternalStorageDirectory(), "tune.ogg");
		tune.getParentFile().mkdirs();
		Files.write(tune.toPath(), new byte[] {1, 2, 3});
		MainActivity main = openEditor(2);
		SoundMakerActivity sm = openSoundMaker(main);
		// Position 5 opens the file picker for a result instead of choosing a tune.
		musicList(sm).performItemClick(null, 5, 5);

		Intent pick = shadowOf(sm).getNextStartedActivityForResult().intent;
		ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class, pick).setup().get();
		// The picker's file list is the first child of its content view, and its items are
		// compared with file names.
		ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		for (int k = 0; k < files.getCount(); k++) {
			if ("tune.ogg".equals(files.getItemAtPosition(k))) files.performItemClick(null, k, k);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Robolectric does not return results by itself, so the picker's result intent is handed
		// to the sound screen here.
		shadowOf(sm).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		sm.findViewById(R.id.audio_apply).performClick();

		assertTrue(AudioManager.getInstance().hasMusicSelected());
		assertEquals(tune.getAbsolutePath(), AudioManager.getMusicFullPath(
				StickmanApp.sInstance.mSceneManager.getCurrentScene().mAudioData));
		// The saved entry keeps the picked file's extension: music.ogg, not music.mp3.
		assertArrayEquals(new byte[] {1, 2, 3}, entry(save("picked"), "music.ogg"));
	}

	/**
	 * Once audio is set, reopening the screen shows no method chooser until the select button is
	 * clicked; delete then finishes the screen and leaves no music entry and mode NO after a
	 * reload.
	 */
	@Test
	public void deleteSound() throws Exception {
		MainActivity main = openEditor(2);
		SoundMakerActivity sm = openSoundMaker(main);
		musicList(sm).performItemClick(null, 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		sm.findViewById(R.id.audio_apply).performClick();

		sm = openSoundMaker(main);
		assertNull(sm.getSupportFragmentManager().findFragmentByTag("method"));
		sm.findViewById(R.id.audio_select_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		methodView(sm, R.id.audio_method_delete).performClick();
		assertTrue(sm.isFinishing());
		assertTrue(AudioManager.getInstance().hasNothing());
		String path = save("deleted");
		assertNull(entry(path, "music.mp3"));
		assertEquals(AudioManager.MODE.NO, reopen("deleted").mMode);
	}

	/**
	 * With one frame the menu starts no activity and shows the animation_first toast.
	 */
	@Test
	public void fewerThanTwoFramesRefused() {
		MainActivity main = openEditor(1);
		clickMenu(main, R.string.edit_scene, R.string.add_audio);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.animation_first), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A cancelled pick leaves no audio and keeps the screen open; cancelling the method dialog
	 * itself finishes the activity.
	 */
	@Test
	public void cancelledPickKeepsNothingAndCancelledChooserCloses() {
		SoundMakerActivity sm = openSoundMaker(openEditor(2));
		musicList(sm).performItemClick(null, 5, 5);
		Intent pick = shadowOf(sm).getNextStartedActivityForResult().intent;
		shadowOf(sm).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(AudioManager.getInstance().hasNothing());
		assertFalse(sm.isFinishing());

		((DialogFragment) sm.getSupportFragmentManager().findFragmentByTag("method")).getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sm.isFinishing());
	}
}
