/*
 * Records a microphone voice track over the current scene's animation and lets the user play it
 * back, keep it or remove it. All work happens on the temp file: preparation copies the approved
 * voice into it, and recording overwrites it. Only applying copies it back over the approved file
 * and registers it on the scene. Background work runs on an AsyncTask and two plain threads, while
 * view changes run on the UI thread, either directly from clicks or through Handler callbacks.
 * stopAll is the exit path from playback or recording and can be called repeatedly, since each
 * stop nulls its thread field and later calls skip it.
 */
package ru.prinoto.stickman;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.inject.internal.Preconditions;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.AudioUtils;
import com.lansatro.commons.utils.FileUtils;
import ru.prinoto.stickman.widgets.PreviewWidget;
import ru.prinoto.stickman.widgets.StickmanView;

public class AudioRecorder extends Preview implements View.OnClickListener {

  /**
   * Working copy used by playback and recording; onCreate deletes any leftover, and cancel, apply
   * and remove delete it again.
   */
  public static final String TEMP_VOICE = StickmanApp.INTERNAL_AUDIO_DIR + "/temp_voice.wav";
  public static final String APPROVED_VOICE = AudioUtils.VOICE_PATH;
  
  @InjectView(R.id.rec_lay)
  private LinearLayout mDashboard;
  @InjectView(R.id.playaudio)
  private ImageButton mPlayButton;
  @InjectView(R.id.recaudio)
  private ImageButton mRecordButton;
  @InjectView(R.id.stopaudio)
  private ImageButton mStopButton;
  @InjectView(R.id.audioseek)
  private SeekBar mSeeker;
  @InjectView(R.id.audio_res_lay)
  private RelativeLayout mResolution;
  @InjectView(R.id.audio_apply)
  private ImageButton mAudioApply;
  @InjectView(R.id.audio_remove)
  private ImageButton mAudioRemove;
  @InjectView(R.id.audio_back)
  private ImageButton mGoBack;
  @InjectView(R.id.sound_prepare_lab)
  private TextView mPrepareLab;
  
  
  private long mMaxAudioLength = 0;
  
  /**
   * True once a recording has started in this visit; playAudio then forces the recording's 11025
   * rate, and applyAudio copies the temp file only when it is set.
   */
  private boolean mRecordWasChanged = false;
  
  /**
   * Wall-clock length in milliseconds of the last take, from just after the recording thread and
   * video start until stopRecording.
   */
  private long mTimeRecorded;
  
  /**
   * Non-null only while playback or recording is active; stopAll reads these two fields to decide
   * what to stop.
   */
  private Thread mPlayingThread;
  private Thread mRecordingThread;

  /**
   * Kept so onPause can cancel it; its onCancelled then closes the screen.
   */
  private AsyncTask<Void, Void, Void> mPreviewPrepareTask;

  /**
   * System time when the last recording started; zero means none has started yet, which
   * stopRecording checks before measuring.
   */
  private long mLastTimeStarted;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);     

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.audio_recorder);

    mPlayButton.setOnClickListener(this);
    mRecordButton.setOnClickListener(this);
    mStopButton.setOnClickListener(this);
    mAudioApply.setOnClickListener(this);
    mAudioRemove.setOnClickListener(this);
    mGoBack.setOnClickListener(this);

    // invisible seek bar thumb
    Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    empty.setPixel(0, 0, Color.TRANSPARENT);
    mSeeker.setThumb(new BitmapDrawable(empty));
    
    // Discards any temp voice left from an earlier visit, before preparation copies the approved
    // one in.
    deleteFiles();
    
    // Passing all false hides the whole dashboard until preparation finishes.
    setButtonsVisibility(false, false, false);

    mSeeker.setVisibility(View.GONE);
    
    setHandler(new Handler(new Handler.Callback() {
      
      @Override
      public boolean handleMessage(Message msg) {
        // Message 1 stops whatever is running; message 0 advances the seek bar one tick and stops
        // at its maximum, so extra ticks are ignored.
        if (msg.what == 1) {
          stopAll();
          
        } else if (msg.what == 0) {
          int pr = mSeeker.getProgress();
          if (pr < mSeeker.getMax()) {
            mSeeker.setProgress(pr + 1);
          }
        }
        return true;
      }
    }));

    mPreviewWidget.setScene(mSceneManager.getCurrentScene());
    mPreviewWidget.setScale(StickmanView.MIN_ZOOM);

    preparePreviewAsync();

  }

  private void preparePreviewAsync() {
    mPreviewPrepareTask = new AsyncTask<Void, Void, Void>() {

      @Override
      protected void onPreExecute() {
          mPrepareLab.setText("Preparing preview..");
          mPrepareLab.setVisibility(View.VISIBLE);
      }

      @Override
      protected Void doInBackground(Void... params) {
        // Runs off the UI thread, so only file work and preview preparation happen here; view
        // changes wait for onPostExecute.
        preparePreview(null);

        File appr = new File(APPROVED_VOICE);
        File temp = new File(TEMP_VOICE);

        // Cleared so the temp file holds only a copy of the approved voice, or nothing when there
        // is none.
        temp.delete();

        if (appr.exists()) {
          try {
            FileUtils.copyFile(appr, temp, true);
          } catch (IOException e) {
            Ln.e(e);
          }
          // Scene sounds are prepared only when a voice exists; a failed copy is logged and
          // preparation still goes on.
          mPreviewWidget.prepareSoundsOfScene();
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        mPrepareLab.setVisibility(View.GONE);
        // Record is always offered; play only when an approved voice exists, matching the copy
        // made in the background.
        setButtonsVisibility(true, FileUtils.exists(APPROVED_VOICE), false);
        mSeeker.setVisibility(View.VISIBLE);
        mResolution.setVisibility(View.VISIBLE);
        mAudioRemove.setVisibility(FileUtils.exists(APPROVED_VOICE) ? View.VISIBLE
            : View.GONE);
        mAudioApply.setVisibility(View.GONE);
        mMaxAudioLength = calcMaxLength();
        Ln.i("mMaxAudioLength " + mMaxAudioLength);

        // Integer division: each tick covers UPDATE_PERIOD frames and leftover frames add no tick;
        // e.g. 103 frames with a period of 10 give a maximum of 10.
        int seeker_ticks = mPreviewWidget.getScene().getFramesNumber() / PreviewWidget.UPDATE_PERIOD;
        Ln.i("ticks " + seeker_ticks);
        mSeeker.setMax(seeker_ticks);
      }

      @Override
      protected void onCancelled() {
        // Runs when onPause cancels the task before it finishes, so leaving mid-preparation closes
        // the screen rather than leaving it half ready.
        AudioRecorder.this.finish();
      }
    }.execute();
  }

  private long calcMaxLength() {
    // Multiplies the number of gaps between frames by 41; e.g. 25 frames give 24 spans and a
    // result of 984.
    int spans = mPreviewWidget.getScene().getFramesNumber() - 1;
    float span_time = 41;
    return (long) (spans * span_time);
  }

  private void playAudio() {

    // Built on the calling UI thread, so its callback, sent from the worker below, changes views
    // on that thread.
    final Handler copied = new Handler(new Handler.Callback() {
      
      @Override
      public boolean handleMessage(Message msg) {
        mSeeker.setProgress(0);

        mPreviewWidget.playVideoAudio();
        
        setButtonsVisibility(false, false, true);
        mPrepareLab.setVisibility(View.GONE);
        
        return true;
      }
    });
    
    // While audio loads, all controls and the resolution bar are hidden and the preparing label
    // shows.
    setButtonsVisibility(false, false, false);
    mResolution.setVisibility(View.GONE);
    mPrepareLab.setText("Preparing audio..");
    mPrepareLab.setVisibility(View.VISIBLE);
    
    mPlayingThread = new Thread(new Runnable() {

      @Override
      public void run() {

        mPreviewWidget.loadAudio(TEMP_VOICE);

        // A take from this visit is raw PCM at 11025 Hz, so playback is told that rate explicitly.
        if (mRecordWasChanged) {
          mPreviewWidget.setAudioRate(11025);
        }

        copied.obtainMessage().sendToTarget();
      }
    });
    
    mPlayingThread.start();
  }

  private void startRecording() {
    
    mRecordingThread = new Thread(new Runnable() {
      
      @Override
      public void run() {
        Ln.i("Recording started at " + System.currentTimeMillis());
        
        File voiceFile = new File(TEMP_VOICE);
        AudioRecord audioRecord = null;

        // The file is created here, so TEMP_VOICE exists as soon as recording begins;
        // try-with-resources closes the underlying stream even on failure.
        try (OutputStream os = new FileOutputStream(voiceFile)) {
          BufferedOutputStream bos = new BufferedOutputStream(os);
          DataOutputStream dos = new DataOutputStream(bos);

          // Mono 16-bit at 11025 Hz must match both the AudioRecord below and the rate playAudio
          // sets for a new take.
          int bufferSize = AudioRecord.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                        AudioFormat.ENCODING_PCM_16BIT);
          short[] buffer = new short[bufferSize];
          audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                                    11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                                                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
          audioRecord.startRecording();

          // Loops until stopRecording interrupts the thread; interrupted() clears the flag, and a
          // blocking read finishes first, so the stop takes effect after the current buffer.
          while (!Thread.interrupted()) {
            // A negative error code from read makes the inner loop write nothing for that pass.
            int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
            for (int i = 0; i < bufferReadResult; i++) {
              // DataOutputStream writes each sample big-endian as two bytes, with nothing else
              // around the samples.
              dos.writeShort(buffer[i]);
            }
          }
          audioRecord.stop();
          // Closing flushes the buffered bytes into the file.
          dos.close();

          mPreviewWidget.cleanAudioBuffer();
          
          Ln.i("Recording finished at " + System.currentTimeMillis());

        } catch (Exception e) {
          Ln.e(e);
          // A failed take leaves no temp file, so stopRecording closes the screen.
          voiceFile.delete();
        } finally {
          // Released on success and failure alike, since the recorder holds the microphone.
          if (audioRecord != null) {
            audioRecord.release();
          }
        }
      }
    });
    
    mRecordingThread.start();

    // Video starts together with the microphone so the voice lines up with the frames.
    mPreviewWidget.playVideo();
    setButtonsVisibility(false, false, true);
    mResolution.setVisibility(View.GONE);
    
    mLastTimeStarted = System.currentTimeMillis();

    mRecordWasChanged = true; // the new recording has to be applied on exit
  }
  
  private void stopPlaying() {
    mPreviewWidget.stop();

    mSeeker.setProgress(0);
    setButtonsVisibility(true, true, false);
    mResolution.setVisibility(View.VISIBLE);

    mPreviewWidget.invalidate();

    // Cleared so a later stopAll does not stop playback again.
    mPlayingThread = null;
  }
  
  private void stopRecording() {
    // Skips the measurement when no recording has ever started.
    if (mLastTimeStarted != 0) {
      mTimeRecorded = System.currentTimeMillis() - mLastTimeStarted;
      Ln.i("REALLY RECORDED: " + mTimeRecorded );
    }
    
    mPreviewWidget.stop();
    // The interrupt ends the recording loop, which then closes the file on its own thread; this
    // method does not wait for it.
    mRecordingThread.interrupt();
    mRecordingThread = null;

    if (!FileUtils.exists(TEMP_VOICE)) {
      AudioRecorder.this.finish();
    } else {
      setButtonsVisibility(true, true, false);
      mSeeker.setProgress(0);
      mResolution.setVisibility(View.VISIBLE);
      // Apply appears only after a take, since only then is there something new to keep.
      mAudioApply.setVisibility(View.VISIBLE);
      mPreviewWidget.invalidate();
    
    }
  }
  
  /**
   * Playback is stopped before recording; each branch clears its thread field, so repeated calls
   * from onPause or the handler do nothing.
   */
  private void stopAll() {
    if (mPlayingThread != null) {
      stopPlaying();
    }
    
    if (mRecordingThread != null) {
      stopRecording();
    }
  }

  private void deleteFiles() {
    File f = new File(TEMP_VOICE);
    f.delete();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {

    case R.id.recaudio:
      startRecording();
      break;

    case R.id.stopaudio:
      stopAll();
      break;

    case R.id.playaudio:
      playAudio();
      break;

    case R.id.audio_apply:
      applyAudio();
      break;
    case R.id.audio_remove:
      removeAudio();
      break;
    case R.id.audio_back:
      finish();
      break;
    }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back discards the working copy, then still passes the key to the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      cancel();
    }
    return super.onKeyDown(keyCode, event);
  }

  private void applyAudio() {

    // Without a new take the approved voice is already current, so the screen just closes.
    if (mRecordWasChanged) {
      // Throws IllegalStateException if the take's file is gone.
      Preconditions.checkState(new File(TEMP_VOICE).exists());

      try {
        FileUtils.copyFile(TEMP_VOICE, APPROVED_VOICE, true);
        new File(TEMP_VOICE).delete();

        Scene scene = mSceneManager.getCurrentScene();
        scene.getSounds().setVoice(scene.mInterframesNum + 1);
        
      } catch (IOException e) {
        // A failed copy is only logged; the scene is not updated and the screen still closes.
        Ln.e(e);
      }

    }
    AudioRecorder.this.finish();
  }

  private void removeAudio() {
    // Both files are deleted and the scene drops its voice entry, so the removal takes effect
    // without applying.
    new File(TEMP_VOICE).delete();
    new File(APPROVED_VOICE).delete();
    mSceneManager.getCurrentScene().getSounds().removeVoice();
    finish();
  }

  private void cancel() {
    new File(TEMP_VOICE).delete();
    AudioRecorder.this.finish();
  }

  @Override
  protected void onPause() {
    super.onPause();
    stopAll();

    // Cancelling a finished task has no effect; an unfinished one triggers onCancelled, which
    // closes the screen.
    mPreviewPrepareTask.cancel(true);
  }

  private void setButtonsVisibility(boolean rec, boolean play, boolean stop) {
    // All false hides the dashboard itself and leaves the buttons' own visibility as it was.
    if (rec == false && play == false && stop == false) {
      mDashboard.setVisibility(View.GONE);
    } else {
      mDashboard.setVisibility(View.VISIBLE);
      mPlayButton.setVisibility(play ? View.VISIBLE : View.GONE);
      mStopButton.setVisibility(stop ? View.VISIBLE : View.GONE);
      mRecordButton.setVisibility(rec ? View.VISIBLE : View.GONE);
    }

  }
}
