package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Voice;

public class PreviewWidget extends StickmanView {

	public static final int UPD_SIG = 0;
	public static final int FINISH_SIG = 1;
	public static final int REPLAY_SIG = 2;
	
	public static int UPDATE_PERIOD = 1;

	protected Handler mHandler;
	protected VideoPlaybackThread mVideoPlaybackThread;

	protected int mLastFrame;
	
	private boolean mIsCycled = false;
	private AudioManager mAudioManager = AudioManager.getInstance();
	
	/**
	 * Voice of the older recorder screen: 16-bit mono samples, played at mAudioRate instead of the
	 * scene's audio when loaded.
	 */
	private short[] mAudioBuffer;
	private int mAudioRate = 11025;
	private AudioTrack mAudioTrack;

	public PreviewWidget(Context context) {
		super(context);
		mClipMovieArea = true;
		mDrawBound = false;
		
		if (!isInEditMode()) {
			setPreviewMode(true);
		}
	}
	
	public PreviewWidget(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	mClipMovieArea = true;
		mDrawBound = false;
    	
    	if (!isInEditMode()) {
			setPreviewMode(true);
		}
    }




	@Override
	public void setScene(Scene scene) {
		super.setScene(scene);
		// Remember the frame shown when the scene is set, so stop() can return to it after
		// playback has moved through the frames.
		mLastFrame = getScene().getCurrentIndex();
	}
	
	public void playVideo() {
		
		// Playback always starts from the first frame, whatever frame was shown before.
		getScene().ffToStart();
		mVideoPlaybackThread = new VideoPlaybackThread();
		mVideoPlaybackThread.start();
	}
	
	public void playVideoAudio() {
		playVideo();
		playAudio();
	}
	
	class VideoPlaybackThread extends Thread {
		public void run() {
			try {
				
				long startTime = System.currentTimeMillis();
				Log.i("!!!", "Video started at "+startTime);

				// Ends on interrupt or at the scene end. With one frame per 16 ms sleep, the pace
				// is at most about 62 frames a second.
				while (!isInterrupted()) {
					if (getScene().isEnd()) {
						Log.i("!!!", "Video finished at "+System.currentTimeMillis());
						break;
					}
					getScene().showNext();
					// postInvalidate, not invalidate, because this runs off the UI thread.
					postInvalidate();
					sleep(16);

					// UPDATE_PERIOD of 1 reports every frame. It must not be 0, or the modulo
					// throws ArithmeticException.
					if (mHandler != null
							&& getScene().getCurrentIndex() % UPDATE_PERIOD == 0) {
						Message m = mHandler.obtainMessage(UPD_SIG);
						m.obj = "Frame: " + getScene().getCurrentIndex();
						m.sendToTarget();
					}
				}

				// Audio is stopped here only on a natural end. An interrupt comes from stop(),
				// which stops audio itself.
				mAudioManager.stopPlaying();
				
				Log.i("!!!", "PreviewWidget: elapsed "+(System.currentTimeMillis()-startTime));
				
			} catch (InterruptedException e) {
				// playback was stopped; the flag is set again so the finally block sees it
				interrupt();
			} finally {
				// Sent on normal end and on interrupt alike, so the handler always learns playback
				// ended; it is told to replay only after a natural end, not after stop().
				if (mHandler != null) {
					mHandler.obtainMessage(mIsCycled && !isInterrupted() ? REPLAY_SIG : FINISH_SIG)
						.sendToTarget();
				}
			}
		}
	}
	
	public void setCycled(boolean c) {
		mIsCycled = c;
	}
	
	public void stop() {
		if (mVideoPlaybackThread != null) {
			mVideoPlaybackThread.interrupt();
			mVideoPlaybackThread = null;
		}
		AudioManager.getInstance().stopAll();
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}

		// restore the frame shown before playback
		if (getScene() != null) {
			getScene().setFrame(mLastFrame);
		}
	}
	
	/**
	 * With null, builds a movie from the current scene, which must have more than one frame or
	 * checkState throws. If generation yields null, the scene is left unchanged and null is
	 * returned.
	 */
	public Scene preparePreview(final Scene animation) {
		Scene scene;
		if (animation == null) {
			Preconditions.checkState(getScene().getFramesNumber() > 1);
			scene = getScene().generateMovie(mHandler);

			if (scene != null) {
				setScene(scene);
			} else {
				return null;
			}

		} else {
			setScene(animation);
			scene = animation;
		}
		
		return scene;

	}
	
	public void setHandler(Handler h) {
		mHandler = h;
	}

	public void playAudio() {
		if (mAudioBuffer != null) {
			playAudioBuffer();
			return;
		}
		mAudioManager.setData(mScene.mAudioData);
		// Audio starts at time 0 only when there is a voice recording or music.
		if (mAudioManager.hasVoiceRecorded() || mAudioManager.hasMusicSelected()) {
			mAudioManager.startAtTime(0, false);
		}
	}

	/**
	 * Loads a raw voice file (big-endian 16-bit mono samples, no header); a missing file leaves
	 * no voice.
	 */
	public void loadAudio(String path) {
		File file = new File(path);
		if (!file.exists()) {
			mAudioBuffer = null;
			return;
		}
		short[] samples = new short[(int) (file.length() / 2)];
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			for (int i = 0; i < samples.length; i++) {
				samples[i] = dis.readShort();
			}
			mAudioBuffer = samples;
		} catch (IOException e) {
			Log.e("PreviewWidget", "cannot load " + path, e);
			mAudioBuffer = null;
		} finally {
			IOUtils.closeQuietly(dis);
		}
	}
	
	public void setAudioRate(int rate) {
		mAudioRate = rate;
	}
	
	/**
	 * Takes the playback rate from the voice of the scene the movie was made from, so a voice
	 * recorded at another speed keeps pace with the frames.
	 */
	public void prepareSoundsOfScene() {
		Scene source = getScene().mSource != null ? getScene().mSource : getScene();
		Voice voice = source.getSounds().getVoice();
		if (voice != null) {
			setAudioRate(voice.calcAudioRate(source));
		}
	}
	
	public void cleanAudioBuffer() {
		mAudioBuffer = null;
	}
	
	private void playAudioBuffer() {
		mAudioTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, mAudioRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(mAudioBuffer.length * 2, 2), AudioTrack.MODE_STATIC);
		mAudioTrack.write(mAudioBuffer, 0, mAudioBuffer.length);
		mAudioTrack.play();
	}
}
