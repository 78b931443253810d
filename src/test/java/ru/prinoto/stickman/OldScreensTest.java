/*
 * Robolectric tests that start screens one by one from intents made in the test and follow each
 * through to its result. They cover pack choice on two landing screens, playing a saved scene,
 * cropping a picture into a background or a face, the buy redirect for unbought packs, voice
 * recording and video conversion. Shared helpers set a current scene of one figure walking over
 * two frames and write a one-colour PNG to pick. Another helper answers a screen's pending request
 * for a result, so the next screen in the chain can be started from the intent that screen sent.
 * Packs are unlocked by inserting purchases straight into PurchaseDatabase. A small
 * ContentProvider registered for the media store authority records what conversion inserts.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import ru.prinoto.stickman.bullying.PurchaseDatabase;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.NewSceneChooser;
import ru.prinoto.stickman.widgets.PreviewWidget;

/** Issue 16: the screens of other versions, each started from its own intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldScreensTest extends ScreenTestSetUp {

	/** The current scene: two frames of one figure of the given item, walking 60 to the right. */
	private Scene scene(String item) {
		Scene s = mManager.createScene();
		s.addUnitOnFrame(Manifest.getInstance().findByFullName(item), new UPoint(100, 200), s.currentFrame());
		s.addFrame();
		// The second frame's figure moves 60 right, so the two frames differ and the movie made
		// from them has motion.
		s.currentFrame().getUnits().get(0).shift(60, 0, true);
		// Set as current so the screens started next work on this scene.
		mManager.setCurrentScene(s);
		return s;
	}

	/** A picture made for the test: 1200 x 1000 of one colour, as a file. */
	private static Uri picture(int color) throws Exception {
		// The 1200 × 1000 source is larger than the 300 × 200 crop asked for below, so that crop
		// takes only part of one colour.
		Bitmap bm = Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		// The same file in the util folder every time, so each call overwrites the previous
		// picture.
		File f = new File(StickmanApp.UTIL_DIR, "picture.png");
		FileOutputStream os = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return Uri.fromFile(f);
	}

	/** Answers the activity's last request for a result with the given data. */
	private static Intent answer(Activity a, Intent data) {
		// Pops the next recorded request for a result and feeds it back with RESULT_OK, returning
		// the request so the caller can check its action.
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
		return request;
	}

	private static void assertColor(int expected, int actual) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16) within 12 each and ignores
		// alpha: expected 0xFF0000FF against 0xFF0305F8 passes, since the largest gap, 0xFF
		// against 0xF8, is 7.
		for (int shift = 0; shift < 24; shift += 8) assertEquals((expected >> shift) & 0xff, (actual >> shift) & 0xff, 12);
	}

	private static void openPack(Activity a, String pack) {
		// The chooser must show one page per available pack, and the child at the pack's index in
		// that list is taken as its tile, so the children must follow that order.
		NewSceneChooser chooser = a.findViewById(R.id.land_new);
		assertEquals(SceneManager.getAvailableScenes().size(), chooser.getPageCount());
		chooser.getChildAt(SceneManager.getAvailableScenes().indexOf(pack)).performClick();
	}

	@Test
	public void landingScreenOpensANewSceneOfAPack() {
		LandingScreen land = start(LandingScreen.class, null);
		openPack(land, "jungle");
		Intent open = shadowOf(land).getNextStartedActivity();
		// The landing screen passes only the pack name on; MainActivity started with that intent
		// must make a new one-frame scene from it.
		assertEquals("jungle", open.getStringExtra(MainActivity.EXTRA_LOAD_NEW));
		start(MainActivity.class, open);
		assertEquals(1, mManager.getCurrentScene().getFramesNumber());
	}

	@Test
	public void tabLandingOpensANewSceneOfAPack() {
		TabLandingActivity tabs = start(TabLandingActivity.class, null);
		openPack(tabs, "puppet");
		Intent create = shadowOf(tabs).getNextStartedActivity();
		assertEquals("puppet", create.getStringExtra(MainActivity.EXTRA_LOAD_NEW));
		// The tab landing also sends the chosen pack as a one-element EXTRA_PACKS array.
		assertArrayEquals(new String[] {"puppet"}, create.getStringArrayExtra(MainActivity.EXTRA_PACKS));
	}

	@Test
	public void fullPreviewOldPlaysASavedScene() throws Exception {
		// Preparation runs inline, so the movie exists by the time start returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		scene("stickman:man");
		String path = mManager.doSave("played", null);
		// With no current scene, the screen can only get the scene by loading the saved path.
		mManager.setCurrentScene(null);
		FullPreviewOld preview = start(FullPreviewOld.class, new Intent().putExtra(FullPreviewOld.EXTRA_FULL_PATH, path));
		Scene movie = preview.mPreviewWidget.getScene();
		assertTrue(movie.isMovie());
		// Two key frames make one pair, so the movie has n + 1 frames: with n = 10 that is 11.
		assertEquals(mManager.getCurrentScene().mInterframesNum + 1, movie.getFramesNumber());
		((Thread) field(preview.mPreviewWidget, PreviewWidget.class, "mVideoPlaybackThread")).join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(movie.isEnd());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.tap_n_ad).getVisibility());
	}

	@Test
	public void backgroundChooserCropsAPictureIntoTheBackground() throws Exception {
		Scene s = scene("christmas:fir");
		// The fir puts a christmas scene in play, and its pack is bought here so the
		// own-background button picks a picture instead of going to Buy.
		new PurchaseDatabase(RuntimeEnvironment.getApplication()).insertPurchase("christmas");
		BackgroundChooser chooser = start(BackgroundChooser.class, null);
		chooser.findViewById(R.id.bg_own).performClick();
		// Tapping own background asks for a picture with ACTION_PICK; once answered, the chooser
		// asks for the crop screen next.
		assertEquals(Intent.ACTION_PICK, answer(chooser, new Intent().setData(picture(Color.BLUE))).getAction());
		Intent crop = shadowOf(chooser).getNextStartedActivityForResult().intent;
		// Robolectric only records started activities, so the crop screen is started by hand from
		// the intent the chooser sent.
		BgCropActivity cropper = start(BgCropActivity.class, crop);
		cropper.findViewById(R.id.apply_custom_bg).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// Robolectric's MediaStore hands over a blank picture, so only its size is seen here
		assertTrue(s.getBg().toString().startsWith("usermade:"));
		Bitmap bg = s.getBg().getBm(s);
		// The stored background is sized to the scene, not to the 1200 × 1000 source.
		assertEquals(s.mSize.w, bg.getWidth());
		assertEquals(s.mSize.h, bg.getHeight());
		// Feeding the crop's result back to the chooser finishes it.
		shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void bgCropActivity2CropsAPictureToTheGivenSize() throws Exception {
		// The crop size arrives as the w and h extras.
		Intent i = new Intent().setData(picture(Color.GREEN)).putExtra("w", 300).putExtra("h", 200)
				.putExtra(BgCropActivity2.EXTRA_EXTERNAL, true);
		BgCropActivity2 crop = start(BgCropActivity2.class, i);
		crop.findViewById(R.id.bg_apply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// The result carries a file path under bm rather than the bitmap itself, so the picture is
		// decoded from that file.
		Bitmap bg = BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("bm"));
		assertEquals(300, bg.getWidth());
		assertEquals(200, bg.getHeight());
		// The centre pixel of the 300 × 200 result must still be the source green.
		assertColor(Color.GREEN, bg.getPixel(150, 100));
	}

	@Test
	public void selectFaceMethodCropsAFaceOntoTheFigure() throws Exception {
		Scene s = scene("stickman:man");
		new PurchaseDatabase(RuntimeEnvironment.getApplication()).insertPurchase("stickman");
		// unitname names the figure whose face is replaced.
		SelectFaceMethod select = start(SelectFaceMethod.class, new Intent().putExtra("unitname", "stickman:man"));
		select.findViewById(R.id.face_method_albums).performClick();
		// The albums button asks for a picture; answering it makes the screen request the face
		// crop next.
		answer(select, new Intent().setData(picture(Color.YELLOW)));
		Intent crop = shadowOf(select).getNextStartedActivityForResult().intent;
		FaceCropActivity cropper = start(FaceCropActivity.class, crop);
		cropper.findViewById(R.id.crop_face_apply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// the picture is let go at once: no redraw before the screen goes away may draw it
		assertFalse(cropper.findViewById(R.id.face_cropper_widget).isShown());
		Unit man = s.currentFrame().findUnitByExactName("stickman:man");
		// The figure's mFaceId must now point at a face stored in the scene.
		assertNotNull(s.findFaceById(man.mFaceId));
		Bitmap face = shadowOf(cropper).getResultIntent().getParcelableExtra("face");
		// The face comes back as a parcelable bitmap, and its centre must keep the picked yellow.
		assertColor(Color.YELLOW, face.getPixel(face.getWidth() / 2, face.getHeight() / 2));
		// Passing the crop's result back finishes the method chooser.
		shadowOf(select).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		assertTrue(select.isFinishing());
	}

	@Test
	public void ownBackgroundAndFaceOfAnUnboughtPackLeadToBuyAndTheFreePackHasNoOwnBackground() {
		scene("christmas:fir");
		BackgroundChooser chooser = start(BackgroundChooser.class, null);
		chooser.findViewById(R.id.bg_own).performClick();
		// No purchase was inserted here, so own background goes to Buy with the pack name under
		// scene.
		Intent buy = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Buy.class.getName(), buy.getComponent().getClassName());
		assertEquals("christmas", buy.getStringExtra("scene"));
		SelectFaceMethod select = start(SelectFaceMethod.class, new Intent().putExtra("unitname", "christmas:fir"));
		select.findViewById(R.id.cam_face).performClick();
		// The camera face button of the unbought pack goes to Buy as well.
		assertEquals(Buy.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

		scene("stickman:man");
		chooser = start(BackgroundChooser.class, null);
		// For a stickman scene the own-background row is hidden altogether rather than leading to
		// Buy.
		assertEquals(View.GONE, chooser.findViewById(R.id.own_bg_lay).getVisibility());
	}

	@Test
	public void audioRecorderRecordsAVoiceOverTheScene() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every read from the microphone fills the buffer with 1000, so the first sample of the
		// saved voice is known.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
				Arrays.fill(a, offset, offset + size, (short) 1000);
				return size;
			}
		});
		Scene s = scene("stickman:man");
		AudioRecorder rec = start(AudioRecorder.class, null);
		rec.findViewById(R.id.recaudio).performClick();
		// Taken now, while the thread is still running and can be joined later.
		Thread recording = (Thread) field(rec, AudioRecorder.class, "mRecordingThread");
		// the end of the scene stops the recording
		((Thread) field(rec.mPreviewWidget, PreviewWidget.class, "mVideoPlaybackThread")).join(20000);
		// Idling hands the playback end message to the screen, which is what stops the recording;
		// only then is the recording thread joined.
		shadowOf(Looper.getMainLooper()).idle();
		recording.join(20000);
		assertEquals(View.VISIBLE, rec.findViewById(R.id.audio_apply).getVisibility());
		rec.findViewById(R.id.audio_apply).performClick();
		assertTrue(rec.isFinishing());
		assertNotNull(s.getSounds().getVoice());
		// DataInputStream reads big-endian shorts, so the voice file must hold its samples in that
		// order for the first read to give 1000.
		DataInputStream voice = new DataInputStream(new FileInputStream(AudioRecorder.APPROVED_VOICE));
		assertEquals(1000, voice.readShort());
		voice.close();
	}

	@Test
	public void voiceTakeWithoutAMicrophoneClosesTheRecorder() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
				// Reading fails the way a missing microphone would, which ends the recording
				// thread.
				throw new IllegalStateException("no microphone");
			}
		});
		scene("stickman:man");
		AudioRecorder rec = start(AudioRecorder.class, null);
		rec.findViewById(R.id.recaudio).performClick();
		((Thread) field(rec, AudioRecorder.class, "mRecordingThread")).join(20000);
		// After the failed take, stop closes the recorder instead of offering the take.
		rec.findViewById(R.id.stopaudio).performClick();
		assertTrue(rec.isFinishing());
	}

	@Test
	public void failedConversionOffersNoVideo() {
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
		// sInserted is static, so it is cleared first in case an earlier test set it.
		LegacyMediaStore.sInserted = null;
		ConvertingProgressDialog d = new ConvertingProgressDialog(RuntimeEnvironment.getApplication(), scene("stickman:man"));
		// A failed conversion must insert nothing into the media store and hide the share
		// controls.
		d.showFinishMessage(false, "walk");
		assertNull(LegacyMediaStore.sInserted);
		assertEquals(View.GONE, d.findViewById(R.id.share_lay).getVisibility());
	}

	/** The media store of the Android the app targets (22): it takes a file path. */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Static so the test can read what the app inserted; a later insert overwrites an earlier
		 * one.
		 */
		static ContentValues sInserted;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		/**
		 * Answers every insert with id 1 appended to the given URI.
		 */
		public Uri insert(Uri u, ContentValues v) { sInserted = v; return ContentUris.withAppendedId(u, 1); }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void convertingActivityWritesTheFramesAndHandsTheCommandsOn() throws Exception {
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
		Scene s = scene("stickman:man");
		// The scene extra names the video, and getVideoForName turns that name into the output
		// path checked below.
		ConvertingActivity conv = start(ConvertingActivity.class, new Intent().putExtra("scene", "walk"));
		// Taken before the pipe is written, so it can be waited on after the end mark.
		AsyncTask<?, ?, ?> tracker = (AsyncTask<?, ?, ?>) field(conv, ConvertingActivity.class, "mProgressTracker");
		try {
			((Thread) field(conv, ConvertingActivity.class, "mFrameGenerator")).join(20000);
			shadowOf(Looper.getMainLooper()).idle();
			// Once the frames are written, a service start for the video plugin carries the pipe
			// name and one encoder command that ends in the output path.
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(ConvertingActivity.START_ACTION, service.getAction());
			assertEquals(Plugins.VIDEO_PLUGIN, service.getPackage());
			assertEquals(StickmanApp.PIPENAME, service.getStringExtra("pipe"));
			String[] commands = service.getStringArrayExtra("commands");
			assertEquals(1, commands.length);
			assertTrue(commands[0], commands[0].endsWith(" " + StickmanApp.getVideoForName("walk")));
			// One JPEG per movie frame: two key frames give n + 1 files, frame001.jpeg among them.
			assertEquals(s.mInterframesNum + 1, new File(StickmanApp.TEMP_IMAGES_DIR).list().length);
			assertNotNull(BitmapFactory.decodeFile(StickmanApp.TEMP_IMAGES_DIR + "/frame001.jpeg"));
		} finally {
			// the encoder's end mark
			FileOutputStream pipe = new FileOutputStream(StickmanApp.PIPENAME);
			pipe.write(0);
			pipe.close();
		}
		// get waits for the tracker's background work, and the idle then runs its main-thread
		// result.
		tracker.get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		// each frame ticked through the pipe
		assertEquals(s.mInterframesNum + 1, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		String done = ((TextView) progress.findViewById(R.id.message_conv)).getText().toString();
		assertTrue(done, done.endsWith(StickmanApp.getVideoForName("walk")));
		// This media store receives the output file path under DATA.
		assertEquals(StickmanApp.getVideoForName("walk"), LegacyMediaStore.sInserted.getAsString(MediaStore.Video.Media.DATA));
		assertFalse(conv.isFinishing());
	}
}
