/*
 * Lets the user position a scene's background frame by frame. onCreate takes the current scene
 * from SceneManager and shares it with the StickmanView, the frame seek bar and the BgMovingView.
 * Gestures on the background view produce a PictureMove, which can be copied to every later frame.
 * The seek bar and the arrow buttons move between frames, and each seek change loads that frame's
 * stored move into the background view. A background chosen elsewhere arrives as a local ACTION_BG
 * broadcast, which replaces the scene background and resets all moves. The receiver is registered
 * at the end of onCreate and unregistered in onDestroy.
 */
package ru.prinoto.stickman.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.lansatro.commons.utils.UIUtils;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;

public class BgAnimatorActivity2 extends RoboFragmentActivity implements View.OnClickListener {
	public static final String ACTION_BG = "bg_changed";
	public static final String EXTRA_BG_STRING = "bg_string";
	public static final String EXTRA_BG_BUNDLE = "bg_changed_bundle";
	public static final String EXTRA_FROM_SDCARD = "ext";
	/**
	 * Read by the transform listener; it mirrors the checkbox, whose state is persisted under
	 * PREF_NEXT_FRAMES.
	 */
	private boolean mApplyToAllFrames = true;
	/**
	 * Given to both the stickman view and the background view so that both draw at the same scale.
	 */
	private float mMultiplier = 1f;
	private final static String PREF_NEXT_FRAMES = "bg_apply_to_next";
	@InjectView(R.id.scene_view) public StickmanView mStickmanView;
	@InjectView(R.id.bg_animator) private BgMovingView mBgView;
	@InjectView(R.id.btn_back) private ImageButton mPrevFrame;
	@InjectView(R.id.btn_fwd) private ImageButton mNextFrame;
	@InjectView(R.id.frame_seekbar) private SeekFramesBar mSeekBar;
	@InjectView(R.id.bg_choose_another) private Button mChooseAnother;
	@InjectView(R.id.bg_choose_reset) private Button mReset;
	@InjectView(R.id.apply) private ImageButton mApply;
	@InjectView(R.id.bg_choose_fill) private CheckBox mToAllFrames;
	@InjectView(R.id.seekbar_margin) private LinearLayout mSeekbarLayout;
	
	@Inject private SceneManager mSceneManager;
	private Scene mCurrentScene;
	private BgChooserFragment mChooserFrag;
	private SharedPreferences mPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.bg_animator);
		
		mCurrentScene = mSceneManager.getCurrentScene();
		// Without a scene there is nothing to edit, so the activity closes before any view is
		// wired.
		if (mCurrentScene == null) {
			finish();
			return;
		}
		
		// Turned off here because BgMovingView draws the background on top, and the bound frame
		// shows the visible scene area.
		mStickmanView.mDrawBackground = false;
		mStickmanView.mDrawBound = true;
		mStickmanView.mDrawBoundFrame = true;
		mStickmanView.mDefaultMultiplier = mMultiplier;
		mStickmanView.setPreviewMode(true);
		mStickmanView.setScene(mCurrentScene);
		
		mSeekBar.setScene(mCurrentScene);
		
		mBgView.mScene = mCurrentScene;
		mBgView.mStickmanView = mStickmanView;
		mBgView.mDefaultMultiplier = mMultiplier;
		// Copying the stickman view's offsets keeps the background view aligned with the scene it
		// overlays.
		mBgView.mConstantXOffset = mStickmanView.mConstantXOffset;
		mBgView.mConstantYOffset = mStickmanView.mConstantYOffset;
		mBgView.setOnTransformListener(new PictureMoverView.OnTransformListener() {
			@Override
			public void onScale(float scale) {
			}

			@Override
			public void onRotate(float angleDegrees) {
			}

			@Override
			public void onMove(float[] move) {
			}

			@Override
			public void onStart() {
				// While a gesture runs, the seek bar shows which frames will receive the move.
				if (mApplyToAllFrames) {
					mSeekBar.highlightToEnd(mCurrentScene.getCurrentIndex());
				}
			}

			@Override
			public void onFinish(PictureMove move) {
				mSeekBar.highlightRange(null);
				if (mApplyToAllFrames) {
					// Starts one past the current frame, so the current frame is not written here.
					// With 5 frames and current index 2, frames 3 and 4 get the move through
					// set(), and each frame keeps its own PictureMove object.
					for (int i=mCurrentScene.getCurrentIndex()+1; i < mCurrentScene.getFramesNumber(); ++i) {
						mCurrentScene.getFrameByIndex(i).mBgMove.set(move);
					}
				}
			}
		});
		
		mSeekBar.updateFrames();
		mSeekBar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(SeekFramesBar seekBar, int progress,
					boolean fromUser) {
				
				// Only drags by the user change the scene's frame; programmatic progress changes
				// just resync the background matrix below.
				if (fromUser) {
					int oldIndex = mCurrentScene.getCurrentIndex();
					mCurrentScene.setFrame(progress);
					mStickmanView.onFrameChanged(oldIndex, progress);
				}
				
				// Runs on every progress change, so the background view always reflects the
				// current frame's stored move.
				PictureMove move = mCurrentScene.currentFrame().mBgMove;
				mBgView.updateMatrix(move);
				mBgView.invalidate();
			}
		});
		
		mToAllFrames.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mApplyToAllFrames = isChecked;
				// commit writes the preference synchronously on each toggle.
				mPrefs.edit().putBoolean(PREF_NEXT_FRAMES, mApplyToAllFrames).commit();
			}
		});
		
		mNextFrame.setOnClickListener(this);
		mPrevFrame.setOnClickListener(this);
		mChooseAnother.setOnClickListener(this);
		mReset.setOnClickListener(this);
		mApply.setOnClickListener(this);
		mSeekbarLayout.setBackgroundColor(Color.parseColor("#aaeeeeee"));
		
		// This must run before setChecked below, because setChecked can fire the listener, and the
		// listener writes through mPrefs.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mToAllFrames.setChecked(mPrefs.getBoolean(PREF_NEXT_FRAMES, true));
			
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter(ACTION_BG));
				
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}


	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// state is intentionally not saved
	}
	
	/**
	 * Always resets the background view. Only when the bundle carries EXTRA_BG_STRING does it swap
	 * the scene background, clear every frame's move and rewind to the first frame. It returns
	 * true in every case.
	 */
	private boolean setupBitmap(Intent intent) {
		mBgView.reset();
		Bundle extras = intent.getBundleExtra(EXTRA_BG_BUNDLE);
		
		if (extras != null && extras.containsKey(EXTRA_BG_STRING)) {
			
		
			String bgString = extras.getString(EXTRA_BG_STRING);
			BackgroundData bd = new BackgroundData(mCurrentScene, bgString);
			mCurrentScene.setBackground(bd);
			
			
			mCurrentScene.resetBackgroundMoves();
			mCurrentScene.ffToStart();
		}
		
		mBgView.invalidate();
		
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			int oldFrameBack = mCurrentScene.getCurrentIndex();
			// showPrevious reports whether it moved, so the view is notified only for a real frame
			// change.
			if (mCurrentScene.showPrevious()) {
				mStickmanView.onFrameChanged(oldFrameBack, mCurrentScene.getCurrentIndex());
			}
			break;
		case R.id.btn_fwd:
			// if reached end, add a new frame 
			if (!mCurrentScene.isEnd()) {
				int oldFrameNext = mCurrentScene.getCurrentIndex();
				mCurrentScene.showNext();
				mStickmanView.onFrameChanged(oldFrameNext, mCurrentScene.getCurrentIndex());
			} else {
				// The new frame is treated as current, and the view is told it came from index -
				// 1; the seek bar is rebuilt first because the frame count changed.
				if (mCurrentScene.addFrame()) {
					mSeekBar.updateFrames();
					int index = mCurrentScene.getCurrentIndex();
					mStickmanView.onFrameChanged(index - 1, index);
				}
			}
			break;
		case R.id.bg_choose_another: 
			// The chooser is created once and reused, so updateAsync runs only on the first open.
			if (mChooserFrag == null) {
				mChooserFrag = new BgChooserFragment();
				
				mChooserFrag.updateAsync();
			}
			
			// prevent double clicking
			if (getSupportFragmentManager().findFragmentByTag("bg") == null) {
				mChooserFrag.show(getSupportFragmentManager(), "bg");
			}
			
			break;
			
		case R.id.bg_choose_reset:
			// Clears the moves of all frames and jumps back to the first frame.
			mCurrentScene.resetBackgroundMoves();
			mCurrentScene.ffToStart();
			break;
			
		case R.id.apply:
			// Edits were made directly on the shared scene object, so only RESULT_OK is reported.
			setResult(RESULT_OK);
			finish();
			break;

		default:
			break;
		}
		
		// Runs after every click, including ids that fall to default, so the seek bar matches the
		// scene's current frame and frame count.
		mSeekBar.refresh();
		mSeekBar.invalidate();
		
	}
	
	
	/**
     * Applies a newly chosen background when it is broadcast.
     */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already limits this receiver to ACTION_BG; the check also guards
			// setupBitmap against any other action.
			if (ACTION_BG.equals(intent.getAction())) {
				setupBitmap(intent);
			}
		}
	};
}
