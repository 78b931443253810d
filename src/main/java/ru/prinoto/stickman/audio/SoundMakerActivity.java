/*
 * Lets the user give the current scene a soundtrack: record voice over a playback of the scene,
 * choose a bundled or picked music file, or remove the audio. onCreate takes the scene from the
 * scene manager and hands its audio data to the shared AudioManager. It then resumes an existing
 * voice recording, reloads the selected music, or opens the chooser dialog. Both voice and music
 * go through preparePreviewAsync, which builds the preview in the background and only afterwards
 * reveals the dashboard, seek bar and apply/select buttons. The chooser fragment calls back into
 * the activity through act().
 */
package ru.prinoto.stickman.audio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.UIUtils;

import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.Preview;
import ru.prinoto.stickman.R;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;
import ru.prinoto.stickman.widgets.PreviewWidget;

public class SoundMakerActivity extends Preview implements View.OnClickListener {

	private static final String TAG = "SoundMakerActivity";
		
	/**
	 * Request code shared by the fragment's startActivityForResult and its onActivityResult check.
	 */
	private static final int PICK_MUSIC_REQUEST = 99;
	
	private SoundMethodFragment mMethodFrag;	
	
	/**
	 * Singleton also held by SoundMethodFragment, so a mode or data set in either one is seen by
	 * both.
	 */
	private AudioManager mAudioManager =  AudioManager.getInstance();
	
	@InjectView(R.id.playaudio)
	private ImageButton mPlayButton;

	@InjectView(R.id.stopaudio)
	private ImageButton mStopButton;
	
	@InjectView(R.id.recaudio)
	private ImageButton mRecordButton;
	
	@InjectView(R.id.rec_lay)
	private LinearLayout mDashboard;
	
	@InjectView(R.id.audioseek)
	private SeekBar mSeeker;
	
	@InjectView(R.id.audio_apply)
	private ImageButton mAudioApply;
	
	@InjectView(R.id.audio_select_btn)
	private ImageButton mSelect;
	
	@InjectView(R.id.sound_prepare_lab)
	private TextView mPrepareLab;
	
	/**
	 * Its mAudioData is the object that setMusic, the delete button and removeAudio write into.
	 */
	private Scene mOrigScene;
	/**
	 * Kept so onPause can cancel it; cancelling runs onCancelled, which finishes the activity.
	 */
	private AsyncTask<Void, Void, Boolean> mPreviewPrepareTask;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIUtils.basicWindowSetup(this);

		setContentView(R.layout.sound_maker);

		mPlayButton.setOnClickListener(this);
		mRecordButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);
		mAudioApply.setOnClickListener(this);
		mSelect.setOnClickListener(this);

        // A 1x1 ARGB_8888 pixel set to 0 is fully transparent, so the seek bar shows no thumb and
        // serves only as a progress display.
        Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        empty.setPixel(0, 0, 0);
        mSeeker.setThumb(new BitmapDrawable(empty));

		mSeeker.setVisibility(View.GONE);	
		
		// Message 1 stops everything; message 0 advances the seek bar by one tick but never past
		// the max set in onPostExecute.
		setHandler(new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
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
		
		// Without a current scene there is nothing to preview, so the activity returns before
		// touching the scene.
		mOrigScene = mSceneManager.getCurrentScene();
		if (mOrigScene == null) {
			finish();
			return;
		}
		
		mPreviewWidget.setScene(mOrigScene);

		mPreviewWidget.updateViewportProps();
		mPreviewWidget.fitSceneIntoScreen();

		// All controls stay hidden until the preview task succeeds and reveals them.
		toggleMainButtonsVis(false);
		setButtonsVisibility(false, false, false);
		mSeeker.setProgress(0);
		mAudioManager.setData(mOrigScene.mAudioData);		
		
		// A recorded voice wins over selected music; false keeps the existing voice buffer instead
		// of starting a new one.
		if (mAudioManager.hasVoiceRecorded()) {
			prepareVoiceRecording(false);
		} else if (mAudioManager.hasMusicSelected()) {
			setMusic(mOrigScene.mAudioData.mMusicPath);
		} else {
			showMethodChooser();	
		}
		
	}
	
	private void toggleMainButtonsVis(boolean vis) {
		mAudioApply.setVisibility(vis ? View.VISIBLE : View.GONE);
		mSelect.setVisibility(vis ? View.VISIBLE : View.GONE);
	}
	
	private void preparePreviewAsync() {
		
		mPreviewPrepareTask = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected void onPreExecute() {
				mPrepareLab.setText(R.string.preparing);		
				mPrepareLab.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// if scene is movie, we dont need a preview, use saved scene
				if (mPreviewWidget.getScene().isMovie()) {
					return true;
				}
				// A null movie counts as failure. In that case the "preparing" label stays up and
				// no controls appear.
				Scene prepared = preparePreview(null);
				return prepared != null;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					mPrepareLab.setVisibility(View.GONE);
					
					// Play is offered only when there is voice or music to hear.
					boolean hasAudio = mAudioManager.hasVoiceRecorded() || mAudioManager.hasMusicSelected();
					setButtonsVisibility(true, hasAudio, false);
					mSeeker.setVisibility(View.VISIBLE);
					toggleMainButtonsVis(true);

					// The manager is pointed at the audio data of whatever scene the widget now
					// holds after preparation.
					mAudioManager.setData(mPreviewWidget.getScene().mAudioData);

					// Integer division drops the remainder: with 305 frames and a period of 10 the
					// max would be 30 ticks.
					int seeker_ticks = mPreviewWidget.getScene().getFramesNumber() / PreviewWidget.UPDATE_PERIOD;
					mSeeker.setMax(seeker_ticks);

					mPreviewWidget.updateViewportProps();
					mPreviewWidget.fitSceneIntoScreen();
				}
			}
			
			@Override
			protected void onCancelled() {
				// Reached when onPause cancels the task, so an interrupted preparation closes the
				// screen.
				finish();
			}
		}.execute();
		
	}
		
	
	/**
	 * Restarts playback from the beginning with audio, leaving only the stop button on the
	 * dashboard.
	 */
	private void playAudio() {
		setButtonsVisibility(false, false, false);
		toggleMainButtonsVis(false);
		mPrepareLab.setText(R.string.preparing);		
		mPrepareLab.setVisibility(View.VISIBLE);
		mSeeker.setProgress(0);
		mPreviewWidget.playVideoAudio();
		setButtonsVisibility(false, false, true);
		mPrepareLab.setVisibility(View.GONE);
	}
	
	/**
	 * The recorder starts at time zero before the video so the voice lines up with the first
	 * frame; only stop stays visible.
	 */
	private void startRecording() {
		// start recording at 0
		mAudioManager.startAtTime(0L, true);
		mPreviewWidget.playVideo();
		setButtonsVisibility(false, false, true);
		toggleMainButtonsVis(false);
		mPrepareLab.setVisibility(View.GONE);	
	}
	
	/**
	 * Shared by the stop button, handler message 1, the select button and onPause; record still
	 * appears only in voice mode because setButtonsVisibility filters it.
	 */
	private void stopAll(){
		mAudioManager.stopAll();
		mPreviewWidget.stop();
		mSeeker.setProgress(0);
		setButtonsVisibility(true, true, false);
		toggleMainButtonsVis(true);
		mPreviewWidget.invalidate();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.recaudio:
			Analytics.event("sound_maker", "record", "record");
			startRecording();
			break;
			
		case R.id.stopaudio:
			Analytics.event("sound_maker", "stop", "stop");
			stopAll();
			break;
			
		case R.id.playaudio:
			Analytics.event("sound_maker", "play", "play");
			playAudio();
			break;	
		case R.id.audio_apply:
			Analytics.event("sound_maker", "apply", "apply");
			finish();
			break;
		case R.id.audio_select_btn:
			stopAll();
			showMethodChooser();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity but the event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Puts the original scene's audio into no-audio mode before closing.
	 */
	private void removeAudio() {
		mAudioManager.setModeNoAudio(mOrigScene.mAudioData);
		finish();
	}	
	
	private void cancel() {
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopAll();
		// Null while no preview has been started, e.g. when the chooser is still open.
		if (mPreviewPrepareTask != null) {
			mPreviewPrepareTask.cancel(true);
		}
	}
	
    private void setButtonsVisibility(boolean rec, boolean play, boolean stop){
    	// Passing all false hides the whole dashboard rather than each button.
    	if (!rec && !play && !stop) {
    		mDashboard.setVisibility(View.GONE);
    		return;
    	}
    	mDashboard.setVisibility(View.VISIBLE);    	
    	mPlayButton.setVisibility(play ? View.VISIBLE : View.GONE);		
		mStopButton.setVisibility(stop ? View.VISIBLE : View.GONE);
		
		// record should not be available when music or nothing is selected
		boolean recCond = rec && mAudioManager.getMode() == AudioManager.MODE.VOICE;
		mRecordButton.setVisibility(recCond ? View.VISIBLE : View.GONE);		
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}
	
	/**
	 * One fragment instance is reused across shows, keeping its adapter.
	 */
	private void showMethodChooser() {
		if (mMethodFrag == null) {
			mMethodFrag = new SoundMethodFragment();
		}
		mMethodFrag.show(getSupportFragmentManager(), "method");
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Dialog offering delete, voice recording and a music list.
	 */
	public static class SoundMethodFragment extends DialogFragment {

		/**
		 * Key of the last list row, which opens the file picker instead of naming an embedded
		 * song.
		 */
		private static final String PICK_SUBST = ":pick";

		// Static, as the support library adds no inner fragment: the activity is reached by act().
		private AudioManager mAudioManager = AudioManager.getInstance();

		private SoundMakerActivity act() {
			return (SoundMakerActivity) getActivity();
		}
		
		private MusicAdapter mAdapter;
		private View mRoot;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mAdapter = new MusicAdapter();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mRoot = LayoutInflater.from(getActivity()).inflate(R.layout.audio_method, null);
			return mRoot;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.setTitle(getString(R.string.add_audio));
			// Touching outside does not dismiss the dialog; only cancel or a choice does.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling with no audio leaves nothing to edit, so the whole activity closes.
			if (mAudioManager.hasNothing()) {
				act().finish();
			}
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			Button del = (Button) mRoot.findViewById(R.id.audio_method_delete);
			Button voice = (Button) mRoot.findViewById(R.id.audio_method_voice);
			final Button music = (Button) mRoot.findViewById(R.id.audio_method_music);
			final ListView list = (ListView) mRoot.findViewById(R.id.audio_method_list);
			list.setAdapter(mAdapter);
			list.setVisibility(View.GONE);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// Each row is {song key, display label}.
					String[] data = (String[])mAdapter.getItem(i);
					if (PICK_SUBST.equals(data[0])) {
						Intent intent = new Intent(act(), ExFilePickerActivity.class);
						startActivityForResult(intent, PICK_MUSIC_REQUEST);
					} else {
						// An empty result means the embedded song could not be provided; a toast
						// is shown and the dialog stays open.
						String path = AudioManager.ensureEmbeddedSong(data[0]);
						if (!TextUtils.isEmpty(path)) {
							act().setMusic(path);
						} else {
							Toast.makeText(act(), getString(R.string.error), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			// The delete button is hidden when there is no audio to delete.
			if (mAudioManager.hasNothing()) {
				del.setVisibility(View.GONE);
			} else {
				del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Writes no-audio mode into the original scene's data, then closes both
						// the dialog and the activity.
						mAudioManager.setModeNoAudio(act().mOrigScene.mAudioData);
						dismiss();
						act().finish();
					}
				});
			}
			voice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// true asks for a new voice buffer, unlike the resume path in onCreate.
					act().prepareVoiceRecording(true);
					dismiss();
				}
			});
			music.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The song list takes the place of the music button.
					list.setVisibility(View.VISIBLE);
					music.setVisibility(View.GONE);
				}
			});	
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a successful picker result is used; its "path" extra becomes the music, and any
			// other result is ignored.
			if (requestCode == PICK_MUSIC_REQUEST && resultCode == Activity.RESULT_OK) {
				String path =  data.getStringExtra("path");
				data.getStringExtra("name");
				act().setMusic(path);
			}
		}
		
		class MusicAdapter extends BaseAdapter {
			
			List<String[]> mData = new LinkedList<String[]>();
			
			MusicAdapter() {
				update();
			}
			
			/**
			 * Rebuilt from string resources, with the pick-file row always last.
			 */
			void update() {
				mData.clear();
				mData.add(new String[]{"adventure", getString(R.string.music_name_adventure)});
				mData.add(new String[]{"battle", getString(R.string.music_name_battle)});
				mData.add(new String[]{"mcdonald", getString(R.string.music_name_mcdonald)});
				mData.add(new String[]{"playful", getString(R.string.music_name_playful)});
				mData.add(new String[]{"space", getString(R.string.music_name_space)});
				mData.add(new String[]{PICK_SUBST, getString(R.string.music_pick)});
			}
			
			@Override
			public int getCount() {
				return mData.size();
			}

			@Override
			public Object getItem(int i) {
				return mData.get(i);
			}

			@Override
			public long getItemId(int i) {
				return i;
			}

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// A recycled row view is reused and only its text is reset.
				if (view == null) {
					view = LayoutInflater.from(act()).inflate(R.layout.music_list_elem, null);
				}
				TextView tw = (TextView)view.findViewById(R.id.music_elem_list_text);
				String[] data = (String[])getItem(i);
				tw.setText(data[1]);
				
				return view;
			}
		}
	}
	
	private void prepareVoiceRecording(boolean newBuffer) {
		// The voice buffer is sized to the scene's play time in milliseconds.
		long length = Scene.playtimeInMs(mPreviewWidget.getScene());
		mAudioManager.setModeVoice(newBuffer, length);
		preparePreviewAsync();
	}
	
	private void setMusic(String path) {
		// The chooser is closed first, whether setMusic came from the dialog or from onCreate.
		if (mMethodFrag != null) {
			mMethodFrag.dismiss();
		}
		// The path is stored in the original scene's audio data, and that same data is given to
		// the manager before the preview is rebuilt.
		AudioData data = mOrigScene.mAudioData;
		mAudioManager.setModeMusic(path, data);
		mAudioManager.setData(data);
		preparePreviewAsync();
	}	
}
