/*
 * Runs the video export end to end under Robolectric. A demo scene with a music track is converted
 * from MainActivity's menu, and the intents of the started services are handed on by hand so that
 * the chain runs to a finished mp4. deliverAll gives each queued intent to one shared instance per
 * service class and records it in mDelivered. drain repeats that, joins threads named "encoder"
 * and idles the main looper until no service is queued. delivered filters the record by service,
 * and run calls the external ffprobe and ffmpeg tools on the result.
 */
package ru.prinoto.stickman.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prinoto.stickman.MainActivity;
import ru.prinoto.stickman.R;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.VideoPlayer;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.vp.ProcessingService;

/**
 * Export (issue 12): MainActivity's convert -> FramesGeneratorService -> vp services -> ffmpeg ->
 * ShareService "sdcard". Started services are handed on as Android would: one instance per class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportVideoTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name and filled on first delivery, so that every later intent for a service
	 * reaches the same object, as on a device.
	 */
	private final Map<String, Service> mServices = new HashMap<String, Service>();
	/**
	 * Every delivered intent, in order. Its size serves as the startId passed to onStartCommand,
	 * so each start gets a distinct, increasing id.
	 */
	private final List<Intent> mDelivered = new ArrayList<Intent>();

	@Test
	public void threeFramesWithATuneExportToMovies() throws Exception {
		MainActivity main = openDemoWithTune();
		shadowOf(main).clickMenuItem(R.id.convert);
		// drain rather than deliverAll, because the encoder works on its own thread and what
		// follows its end only runs after it is joined.
		drain();

		List<Intent> shares = delivered(ShareService.class);
		assertEquals(1, shares.size());
		String path = shares.get(0).getStringExtra(ShareService.EXTRA_FILE_PATH);
		// The job name sent to the frames generator is the name the output file is built from.
		String name = delivered(FramesGeneratorService.class).get(0).getStringExtra("name");
		assertEquals(StickmanApp.MOVIES_DIR + "/" + name + ".mp4", path);

		// 3 frames, 24 between each: 800 ms of play, "-t 1": one second of 480x640 video and the tune
		String probe = new String(run("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_type,width,height:format=duration", "-of", "csv=p=0", path));
		// The expected output lists the video stream with its size, then the audio stream, then
		// the container duration as the third line, which is read below.
		assertTrue(probe, probe.startsWith("video,480,640\naudio\n"));
		assertEquals(1.0, Double.parseDouble(probe.split("\n")[2]), 0.05);
		// the first frame: dark figure (body from 240,320 to 240,380) on the light background
		byte[] grey = run("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
		// The gray format uses one byte per pixel, so one 480x640 frame is exactly 307200 bytes.
		assertEquals(480 * 640, grey.length);
		// Row-major index y*480+x: pixel (240,350) lies on the body between y 320 and 380, so it
		// must be dark.
		assertTrue((grey[350 * 480 + 240] & 0xff) < 100);
		// Pixel (20,20) sits in a corner away from the figure, so it must show the light
		// background.
		assertTrue((grey[20 * 480 + 20] & 0xff) > 150);

		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		// each frame's file was closed once written
		String frames = new File(StickmanApp.TEMP_IMAGES_DIR).getCanonicalPath();
		// Every descriptor this JVM holds open is resolved. One that points into the frames
		// directory would be a frame file left open. exists() skips descriptors that closed during
		// the listing.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.exists()) assertFalse(Files.readSymbolicLink(fd.toPath()).toString().startsWith(frames));
		}
		Notification ready = null;
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications without a content intent are passed over, and the last one that has one is
		// taken. If there is none, ready stays null and the check below throws.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.contentIntent != null) ready = n;
		}
		assertEquals(mApp.getString(R.string.video_ready), ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Uri.parse("android.resource://ru.prinoto.stickman/2131099649"), ready.sound);
		// The notification's saved intent is replayed into VideoPlayer, whose VideoView is the
		// first child of the content frame.
		Intent open = shadowOf(ready.contentIntent).getSavedIntent();
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, open).setup().get();
		VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(path, shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
	}

	@Test
	public void secondExportStopsTheRunningEncoder() throws Exception {
		MainActivity main = openDemoWithTune();
		shadowOf(main).clickMenuItem(R.id.convert);
		deliverAll();    // the first job's encoder now runs (its end is not handed on yet)
		// Android lists ProcessingService's process (named in the manifest) as running
		String processName = mApp.getPackageManager().getServiceInfo(
				new ComponentName(mApp, ProcessingService.class), 0).processName;
		assertEquals("ru.prinoto.stickman:remote1", processName);
		ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo(processName, 0, null)));

		shadowOf(main).clickMenuItem(R.id.convert);
		drain();

		// the second job stopped the first encoder: only the second video is handed on, and made
		List<Intent> stops = delivered(ProcessingService.class);
		// Index 1 is used because the first ProcessingService intent is the first job's start, and
		// the second is the stop sent by the new convert.
		assertEquals(ProcessingService.STOP_ACTION, stops.get(1).getAction());
		List<Intent> jobs = delivered(FramesGeneratorService.class);
		List<Intent> shares = delivered(ShareService.class);
		assertEquals(1, shares.size());
		// getVideoForName maps the second job's name to its output path. The only share must point
		// there, and the file must have content.
		String second = StickmanApp.getVideoForName(jobs.get(1).getStringExtra("name"));
		assertEquals(second, shares.get(0).getStringExtra(ShareService.EXTRA_FILE_PATH));
		assertTrue(new File(second).length() > 0);
	}

	private MainActivity openDemoWithTune() throws Exception {
		// Opens the saved "Demo" scene and checks that it has three frames. It then copies a
		// bundled mp3 into the internal audio directory and sets it as the scene's music, so that
		// the export has an audio stream.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)
				.putExtra(MainActivity.EXTRA_LOAD_SAVED, "Demo")).setup().get();
		Scene scene = StickmanApp.sInstance.mSceneManager.getCurrentScene();
		assertEquals(3, scene.getFramesNumber());
		File tune = new File(StickmanApp.INTERNAL_AUDIO_DIR, "tune.mp3");
		FileOutputStream out = new FileOutputStream(tune);
		out.write(readAll(mApp.getAssets().open("music/playful.mp3")));
		out.close();
		AudioManager.getInstance().setModeMusic(tune.getAbsolutePath(), scene.mAudioData);
		return main;
	}

	/** Starts each started service's intent on its service, then lets the services' threads work. */
	private void deliverAll() throws Exception {
		do {
			Intent i;
			// getNextStartedService removes each intent from the shadow queue, so each intent is
			// delivered once.
			while ((i = shadowOf(mApp).getNextStartedService()) != null) {
				mDelivered.add(i);
				String cls = i.getComponent().getClassName();
				// A service is built with its first intent and created only then. Later intents go
				// straight to onStartCommand.
				if (!mServices.containsKey(cls)) {
					mServices.put(cls, Robolectric.buildService(
							Class.forName(cls).asSubclass(Service.class), i).create().get());
				}
				mServices.get(cls).onStartCommand(i, 0, mDelivered.size());
			}
			// Every looper except the main one is idled so that work queued on service threads
			// runs now. The main looper is left to drain.
			for (Looper l : ShadowLooper.getAllLoopers()) {
				if (l != Looper.getMainLooper()) shadowOf(l).idle();
			}
		} while (shadowOf(mApp).peekNextStartedService() != null);
	}

	/** deliverAll, waiting for the encoders and what they post, till no service is started. */
	private void drain() throws Exception {
		do {
			deliverAll();
			// Threads are matched by the name "encoder" and joined, so that their output exists
			// before the main looper runs what they posted.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if ("encoder".equals(t.getName())) t.join();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadowOf(mApp).peekNextStartedService() != null);
	}

	private List<Intent> delivered(Class<?> service) {
		List<Intent> list = new ArrayList<Intent>();
		for (Intent i : mDelivered) {
			if (i.getComponent().getClassName().equals(service.getName())) list.add(i);
		}
		return list;
	}

	private static byte[] run(String... command) throws Exception {
		// Reads stdout to its end before waitFor, so the child cannot stall on a full pipe. A
		// non-zero exit code fails the test.
		Process p = new ProcessBuilder(command).start();
		byte[] out = readAll(p.getInputStream());
		assertEquals(0, p.waitFor());
		return out;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies in 8 KB chunks until read returns -1, then closes the stream.
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
