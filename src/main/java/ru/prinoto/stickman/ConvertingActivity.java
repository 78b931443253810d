/*
 * Renders the current scene to numbered JPEG frames in a temp directory, then sends encoder
 * argument strings to the video plugin's service, which turns the frames into a video file; when a
 * voice track exists, a first run prepares the audio. startConverting creates a named pipe that
 * links the work. The FrameGenerator thread writes a 1 into it per rendered frame, the service is
 * given its name, and the ProgressTracker task reads bytes from it until a 0 arrives. A
 * main-thread Handler starts the service only after all frames exist, or closes the activity if
 * generation stopped early.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import roboguice.activity.RoboActivity;
import roboguice.util.Ln;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Voice;
import ru.prinoto.stickman.utils.AudioUtils;
import ru.prinoto.stickman.utils.DbUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import ru.prinoto.stickman.widgets.StickmanView;

public class ConvertingActivity extends RoboActivity {
	
	/**
	 * Must equal ConvertingProgressDialog.ONGOING_PROGRESS_ID: the dialog posts the ongoing
	 * notification under that id and this activity cancels it by this one.
	 */
	public static final int ONGOING_PROGRESS_ID = 53;
	
	private ProgressTracker mProgressTracker;
	private ConvertingProgressDialog mProgressDialog;
	@Inject protected SceneManager mSceneManager;
	@Inject private NotificationManager mNotifManager;
	/**
	 * Set once the tracker delivers its result or the user stops; after that stopConverting does
	 * nothing and onPause no longer shows the ongoing notification.
	 */
	private boolean isConvertingFinished = false;
	private int framesNumber = 100;
	public static final String START_ACTION = "ru.prinoto.stickman.START_ACTION";
	public static final String STOP_ACTION = "ru.prinoto.stickman.STOP_ACTION";
	
	public static final String PROCESSING_FINISHED = "ru.prinoto.stickman.PROCESSING_FINISHED";
	public static final String PROCESSING_FAILED = "ru.prinoto.stickman.PROCESSING_FAILED";
	
	private FrameGenerator mFrameGenerator;
	private String mName;
	private String mFilename;
	
	/**
	 * One argument string per encoder run, sent in order to the service; when a voice exists the
	 * audio preparation comes first because the video run reads its output file.
	 */
	private String[] mCommands;
	
	private PowerManager.WakeLock mPowerLock;
	private @Inject PowerManager mPowerManager;
	
	/**
	 * True only between onResume and onPause; the tracker posts the ready notification only while
	 * the activity is not in the foreground.
	 */
	private boolean mIsRunning = false;
	
	public static final int NOTIF_ID = 42;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mName = getIntent().getStringExtra("scene");
		
		// Without a scene name the activity closes before any pipe, thread or dialog is created;
		// onDestroy's null check on the tracker covers this path.
		if (TextUtils.isEmpty(mName)) {
			finish();	// no scene?
			return;
		}
		
		StickmanApp.getSettings();
		int fps = 24;
		
		Scene currentScene = mSceneManager.getCurrentScene();
		
		/* convert parameters */
		String videoparams = "";
		Voice voice = currentScene.getSounds().getVoice();
		String voiceEncConv = null;
		if (voice != null) {
			// A failure to copy the voice recording aborts the activity with a RuntimeException.
			try {
				FileUtils.copyFile(AudioUtils.VOICE_PATH, StickmanApp.AUDIO_FOR_CONVERTING, true);
			} catch (IOException e) {
				Ln.e(e);
				throw new RuntimeException(e);
			}
			// AUDIO RECORD
			int voiceRate = voice.calcAudioRate(currentScene);
			// First run: read the raw big-endian 16-bit recording at the rate computed for this
			// scene and rewrite it as little-endian 16-bit PCM at 11025 Hz, overwriting any
			// earlier prepared file.
			voiceEncConv = "-ar " + voiceRate + " -f s16be -i " + StickmanApp.AUDIO_FOR_CONVERTING + 
					" -ar 11025 " + "-acodec pcm_s16le -y " + StickmanApp.AUDIO_FOR_CONVERTING_PREPARED;
			// The video run reads that prepared file back as 11025 Hz little-endian, so both
			// strings must name the same rate and format.
			videoparams += "-ar 11025 -f s16le -i " + StickmanApp.AUDIO_FOR_CONVERTING_PREPARED + " "; 
		}
		
		// The frame%03d pattern matches the names generateFrames writes, read as a 24 fps image
		// sequence; -y overwrites an existing video.
		videoparams += "-f image2 -r " + fps + " -i " + StickmanApp.TEMP_IMAGES_DIR + "/frame%03d.jpeg -y ";
		
		mFilename = StickmanApp.getVideoForName(mName);
		videoparams += "-qscale 1 " + mFilename;
		
		if (null == voice) 
			mCommands = new String[] {videoparams };
		else 
			mCommands = new String[] {voiceEncConv, videoparams };
		
		// The owner must be this activity, because the dialog casts it back to ConvertingActivity
		// to stop converting.
		mProgressDialog = new ConvertingProgressDialog(this, currentScene);
		mProgressDialog.setOwnerActivity(this);
		
		startConverting();	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mProgressDialog.show();
	}
	
	private void startConverting() {
		// The pipe has to exist before the tracker opens it for reading and the generator writes
		// ticks into it.
		mkfifo(StickmanApp.PIPENAME);
		
		// Created on the main thread, so FrameGenerator's messages are handled there: what 0 means
		// every frame was written, anything else means generation stopped early.
		Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					Intent startIntent = new Intent(START_ACTION);  
					// Service intents must name their app; the encoder is the video plugin's.
					startIntent.setPackage(Plugins.VIDEO_PLUGIN);
					startIntent.putExtra("pipe", StickmanApp.PIPENAME);
					startIntent.putExtra("num", 0);
					startIntent.putExtra("commands", mCommands);
					startService(startIntent);
				} 
				else {
					mProgressDialog.dismiss();
					// cancel(false) runs onCancelled, which writes a 0 into the pipe so the
					// tracker's blocking read loop ends.
					mProgressTracker.cancel(false);
					mNotifManager.cancel(ONGOING_PROGRESS_ID);
					finish();
				}
				return true;
			}
		});

		mProgressTracker = new ProgressTracker();
		mProgressTracker.execute();
		mFrameGenerator = new FrameGenerator();
		mFrameGenerator.start(handler);
	}
	
	/**
	 * @return true if completed successfully (wasn't stopped)
	 */
	private boolean generateFrames() throws IOException {
		// Frames from an earlier run are removed first so the numbered pattern picks up only this
		// movie's frames.
		cleanTempDir();
		Scene s = mSceneManager.getCurrentScene();
		
		StickmanView sv = new StickmanView(this, true);
		// A null movie means there is nothing to render; returning false makes the generator send
		// message 1, which closes the activity.
		Scene movie = s.generateMovie(null);
		if (movie != null) {
			sv.setScene(s);
		}
		else {
			return false;
		}
		
		// Scenes that are not unlocked get a watermark bitmap; createWatermark returns null on an
		// asset error.
		if (!DbUtils.isUnlocked(this, s.getName())) {
			Bitmap bm = createWatermark(s);
			sv.mWatermark = bm;
		}
		
		int counter = 0;
			
		framesNumber = movie.getFramesNumber();
		mProgressDialog.setInfo(framesNumber, mFilename);
		for (Frame f : movie.getFrames()) {
			// stopConverting interrupts this thread while frames are still being drawn; the check
			// runs once per frame, and Thread.interrupted clears the flag.
			if (Thread.interrupted()) 
				return false;
			Bitmap bm = sv.makeBitmap(f);

			String sc;
			// Zero-pads to three digits to match frame%03d: 7 gives frame007, 42 gives frame042,
			// 123 gives frame123; from 1000 on the names simply grow, as %03d does.
			if (counter < 10) 
				sc = "00" + counter;
			else if (counter < 100)
				sc = "0" + counter;
			else
				sc = "" + counter;
			
			File file = new File(StickmanApp.TEMP_IMAGES_DIR, "frame" + sc + ".jpeg");

			file.createNewFile();
			try (FileOutputStream os = new FileOutputStream(file)) {
				bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
			}
			// This resolves to the activity's publishProgress, which writes a 1 into the pipe; the
			// tracker reads it back as one progress tick.
			publishProgress(1);
			
			counter++;
		} 
		return true;
	}
	
	private void publishProgress(int num) {
		write2Fifo(StickmanApp.PIPENAME, num);
	}
	
	class ProgressTracker extends AsyncTask<Void, Integer, Boolean> {
		private int mProgressCounter = 0;
		/**
		 * Set by FrameGenerator once every frame is written; stopConverting uses it to choose
		 * between stopping the service and interrupting the generator.
		 */
		boolean mFramesAreFinished = false;
		
		@Override
		protected void onPostExecute(Boolean result) {	
			// AsyncTask calls this only when the task was not cancelled; true means the
			// terminating 0 was read.
			isConvertingFinished = true;
			mProgressDialog.showFinishMessage(result, mName);
			if (!mIsRunning) {
				notifyIsReady(result);
			}
			mNotifManager.cancel(ONGOING_PROGRESS_ID);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(StickmanApp.PIPENAME);
				int res = -1;
				
				// 0 from the pipe marks the end; -1, a pipe closed without it, is a failure
				while (res != 0) {
					res = fis.read();
					if (res == -1) {
						return false;
					}
					// Inside this task, publishProgress resolves to AsyncTask's own method, not
					// the activity's pipe writer, so each byte value reaches onProgressUpdate on
					// the main thread; the final 0 adds nothing.
					publishProgress(res);
				}
			} catch (Exception e) {
				Ln.e(e);
				return false;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Ticks accumulate: 200 frames give 200 ticks from the generator, and later bytes from
			// the pipe add their values on top.
			mProgressCounter += values[0];
			mProgressDialog.setPercent(mProgressCounter);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Writing 0 wakes the blocked read in doInBackground and meets its end condition.
			write2Fifo(StickmanApp.PIPENAME, 0);
		}
		
	};
		
	static {
		// Loads the native library behind mkfifo and write2Fifo once, when the class is loaded.
		System.loadLibrary("pipes");
	}
	
	private native void mkfifo(String pipename);
	private native void write2Fifo(String pipename, int num);
	
	public void stopConverting() {
		if (!isConvertingFinished) {
			Toast.makeText(this, "Creating video was stopped", Toast.LENGTH_SHORT).show();
			// Once frames are finished the encoder service may be running, so it is told to stop
			// and the partial video file is deleted; before that, interrupting the generator is
			// enough.
			if (mProgressTracker.mFramesAreFinished) {
				Intent stopIntent = new Intent(STOP_ACTION);
				stopIntent.setPackage(Plugins.VIDEO_PLUGIN);
				startService(stopIntent);
				
				File unfinished = new File(mFilename);
				unfinished.delete();
			} else {
				mFrameGenerator.interrupt();
			}
			
			mProgressDialog.dismiss();
			mProgressTracker.cancel(false);
			isConvertingFinished = true;
			mNotifManager.cancel(ONGOING_PROGRESS_ID);
			finish();
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (!isConvertingFinished) {
			mProgressDialog.setOngoingNotificationVisible(true);
		}
		mIsRunning = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mNotifManager.cancel(ONGOING_PROGRESS_ID);
		mIsRunning = true;
	}
	
	/**
	 * Clean temp dir with previous frames
	 */
	private void cleanTempDir() {
		File tempDir = new File(StickmanApp.TEMP_IMAGES_DIR);
		File[] frames = tempDir.listFiles();
		// listFiles returns null when the directory is missing or unreadable, and then nothing is
		// deleted.
		if (frames != null) {
			for (File f : frames) {
				f.delete();
			}	
		} 
	}
	
	/**
	 * 
	 * @param result
	 * true if converting was successful
	 */
	private void notifyIsReady(boolean result) {
		Notification n = new Notification(
				R.drawable.icon, getString(R.string.appname), System.currentTimeMillis());
		
		
		Intent notificationIntent = new Intent(this, ConvertingActivity.class);
		// Tapping the notification reuses an existing instance of this activity instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		n.setLatestEventInfo(this, getString(R.string.appname), 
				getString(R.string.video_is_ready), intent);
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.contentIntent = intent;
		mNotifManager.notify(NOTIF_ID, n);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    if (mProgressTracker != null) {
	    	// cancel(true) interrupts the tracker thread and triggers onCancelled, whose 0 ends
	    	// the pipe loop.
	    	mProgressTracker.cancel(true);
	    }
	}
	
	private Bitmap createWatermark(Scene s) {
		AssetManager assMan = getAssets();
		try {
			Bitmap bmp = null;
			// Size ids below 4 each have a ready-made asset named after the size; other sizes
			// scale the generic asset.
			if (s.mSize.id < 4) {
				String assName = "watermark/watermark_" + s.mSize.mName.toLowerCase() + ".png";
				InputStream is = assMan.open(assName);
				bmp = BitmapFactory.decodeStream(is);
			} else {
				String assName = "watermark/watermark.png";
				InputStream is = assMan.open(assName);
				Bitmap bmpZoom = BitmapFactory.decodeStream(is);
				IOUtils.closeQuietly(is);
				// Example: a 1280 px wide scene gives newW 426; a 300x100 watermark has aspect
				// 3.0, so newH is 142.
				int newW = s.mSize.w / 3;
				// maintain aspect ratio;
				float aspect = bmpZoom.getWidth() / (float)bmpZoom.getHeight();
				int newH = (int) (newW / aspect);
				
				bmp = Bitmap.createScaledBitmap(bmpZoom, newW, newH, true);
			}
			return bmp;
		} catch (Exception e) {
			Ln.e(e);
			return null;
		}
	}
	
	class FrameGenerator extends Thread {

		private Handler mHandler;

		void start(Handler handler) {
			mHandler = handler;
			super.start();
		}
		
		@Override
		public void run() {
			boolean result;
			try {
				result = generateFrames();
				if (result)
					mProgressTracker.mFramesAreFinished = true;
			} catch (IOException e) {
				Ln.e(e);
				this.interrupt();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog dialog = new AlertDialog.Builder(ConvertingActivity.this).
						setTitle(R.string.error).setMessage(R.string.no_space_on_sdcard).
						setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
						dialog.show();
						mProgressDialog.dismiss();
					}
				});
				return;
			}
			
			Message mess = mHandler.obtainMessage();
			// 0 starts the encoder service; 1 closes the activity.
			mess.what = result ? 0 : 1;
			mHandler.sendMessage(mess);
		}
	}
}
