/*
 * Shows the scene property buttons and sends each tap either to the hosting MainActivity or to a
 * new activity for audio or background editing. RoboGuice injects the views when the view is
 * created, but click listeners are attached only in init. So init must run after onViewCreated,
 * passing the scene being edited; before that, taps do nothing.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.audio.SoundMakerActivity;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.units.Scene;

public class ScenePropertiesFragment extends RoboFragment implements View.OnClickListener {
	
	@InjectView(R.id.prop_audio)
	private Button mAudio;
	
	@InjectView(R.id.prop_bg)
	private Button mBg;
	
	@InjectView(R.id.prop_speed)
	private Button mSpeed;
	
	@InjectView(R.id.prop_size)
	private Button mSize;
	
	@InjectView(R.id.close)
	private ImageButton mClose;
	
	@InjectView(R.id.prop_save)
	private Button mSave;
	
	@InjectView(R.id.prop_share)
	private Button mShare;
	
	private Scene mScene;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_lay_scene, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The close button is shown only in full-screen mode and is otherwise removed from the
		// layout.
		mClose.setVisibility(StickmanApp.getSettings().mFullScreen ? View.VISIBLE : View.GONE);
		
	}
	
	private void setListeners() {
		mAudio.setOnClickListener(this);
		mBg.setOnClickListener(this);
		mSpeed.setOnClickListener(this);
		mSize.setOnClickListener(this);
		mClose.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mShare.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The cast assumes the host is MainActivity; each case relies on its methods.
		MainActivity act = (MainActivity) getActivity();
		switch (view.getId()) {
		case R.id.close:
			act.hideAllFragments();
			break;
		case R.id.prop_audio:
			// Audio needs an animation, so a scene with fewer than two frames gets only a warning.
			if (mScene.getFramesNumber() < 2) {
				act.showAnimationWarning();
			} else {
				Intent intent = new Intent(act, SoundMakerActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.prop_bg:
			Intent intent = new Intent(act, BgAnimatorActivity2.class);
			startActivity(intent);
			break;
		case R.id.prop_size:
			act.closeContextMenu();
			act.editSceneSize();
			break;
		case R.id.prop_speed:
			act.closeContextMenu();
			act.editSceneSpeed();
			break;
		case R.id.prop_save:
			act.save(null);
			break;
		case R.id.prop_share:
			act.share();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets the scene that the audio check reads, then wires the injected buttons, which must
	 * already exist by this point.
	 */
	public void init(Scene currentScene) {
		this.mScene = currentScene;
		setListeners();
	}

}
