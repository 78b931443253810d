/*
 * Shows and edits the properties of the unit selected on a StickmanView: its name, opacity and
 * speech bubble text, plus buttons for flip, face, detach, delete, custom edit and reordering. The
 * host calls init once after the views are injected, then update each time the selection changes;
 * both refresh the widgets through updateUI. Every editing action records an undo step on the
 * view's scene before it changes the unit, and ends by invalidating the view so the change is
 * redrawn.
 */
package ru.prinoto.stickman;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.UIUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitsFactory;
import ru.prinoto.stickman.widgets.StickmanView;

public class UnitPropertiesFragment extends RoboFragment implements View.OnClickListener {
	
	@InjectView (R.id.prop_flip) private Button mFlip;
	@InjectView (R.id.prop_delete) private Button mDelete;
	@InjectView (R.id.prop_face) private Button mFace;
	@InjectView (R.id.prop_rearrange_up) private Button mUp;
	@InjectView (R.id.prop_rearrange_down) private Button mDown;
	@InjectView (R.id.prop_edit_custom) private Button mCustomEdit;
	@InjectView (R.id.prop_detach) private Button mDetach;
	@InjectView (R.id.close) private ImageButton mClose;
    @InjectView (R.id.prop_opacity_bar) private SeekBar mSeeker;
	@InjectView (R.id.prop_unit_name) private TextView mName;
	@InjectView (R.id.prop_text_bar) private EditText mEditText;
	@InjectView (R.id.prop_text_bar_capt) private TextView mEditTextCapt;
	
	/**
	 * The unit being edited. Listeners read it at event time, so after update they act on the new
	 * unit.
	 */
	private Unit mUnit;
	// true while updateUI shows the unit's alpha on the bar
	private boolean mShowingAlpha;
	
	private StickmanView mStickmanView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_lay_unit, null);
		
		if (EnvUtils.isTablet()) {
			root.setBackgroundColor(Color.parseColor("#222222"));
		}
		
        // Returning true consumes every touch on the panel, so touches do not fall through to the
        // canvas below.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
		
		return root;
	}
	
	/**
	 * Must run before update or any click, since it stores the view and unit that every listener
	 * uses.
	 */
	public void init(StickmanView stickmanView, Unit activeUnit) {
		Preconditions.checkNotNull(activeUnit != null);
		mStickmanView = stickmanView;
		mUnit = activeUnit;
	
		// On this first call no seek listener is attached yet, so setting the progress changes no
		// alpha. Later update() calls reach the listener, which skips the progress they set.
		updateUI();
		setListeners();
	}
	
	public void updateUI() {
        mShowingAlpha = true;
        // Alpha runs 0..1 and the bar runs 0..100, so an alpha of 0.5 shows as 50; the cast drops
        // any fraction.
        mSeeker.setProgress((int) (mUnit.getAlpha() * 100.0f));
        mShowingAlpha = false;
		
		// name & description
		
		Manifest.Item mi = Manifest.getInstance().findByFullName(mUnit.getName());
		// The manifest's human name is preferred; a unit without a manifest entry falls back to
		// the own name extracted from its full name.
		String name = mi == null ? Scene.extractOwnName(mUnit.getName()) : mi.mHumanName;
		mName.setText(name);
		
		mEditTextCapt.setVisibility(mUnit.mType == UnitsFactory.TYPE.SPEECH_BUBBLE ? View.VISIBLE : View.GONE);
		mEditText.setVisibility(mUnit.mType == UnitsFactory.TYPE.SPEECH_BUBBLE ? View.VISIBLE : View.GONE);
		
		// custom edit
		
		if (mi == null || !mUnit.isEditableAsCustom(mi.getFullName())) {
			mCustomEdit.setVisibility(View.GONE);
		} else {
			mCustomEdit.setVisibility(View.VISIBLE);
		}
		
		// rearrange
		UIUtils.setButtonEnabled(mUp, mUnit.getOwnFrame().canRearrange(mUnit, true));
		UIUtils.setButtonEnabled(mDown, mUnit.getOwnFrame().canRearrange(mUnit, false));
		
		mFace.setVisibility(mUnit.isFaceable() ? View.VISIBLE : View.GONE);
		mDetach.setVisibility(mUnit.isEnslaved() ? View.VISIBLE : View.GONE);
		
		if (mUnit.mType == UnitsFactory.TYPE.SPEECH_BUBBLE) {
			mEditText.setText(((SpeechBubble)mUnit).getText());
		}
		
		// The close button is shown only while the full-screen setting is on.
		mClose.setVisibility(StickmanApp.getSettings().mFullScreen ? View.VISIBLE : View.GONE);
	}
	
	private void setListeners() {
		mFlip.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mFace.setOnClickListener(this);
		mUp.setOnClickListener(this);
		mDown.setOnClickListener(this);
		mDetach.setOnClickListener(this);
		mClose.setOnClickListener(this);
		mCustomEdit.setOnClickListener(this);
		
		// A drag writes one undo entry when it starts, not one per progress step.
		mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mStickmanView.getScene().writeUndo();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The alpha shown for a newly chosen unit is not written back to it or its slaves.
				if (mShowingAlpha) {
					return;
				}
				// Progress 75 becomes alpha 0.75, which is set on the unit and on each of its
				// slaves so that attached parts fade together.
				float val = progress / 100.f;
				mUnit.setAlpha(val);
				for (Unit u : mUnit.getAllSlaves()) {
					u.setAlpha(val);
				}
				mStickmanView.invalidate();
			}
		});
		
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text typed while a non-bubble unit is selected is ignored.
				if (mUnit instanceof SpeechBubble) {
					((SpeechBubble)mUnit).setText(s.toString());
					mStickmanView.invalidate();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.close:
			((MainActivity)getActivity()).hideAllFragments();
			break;
			
		case R.id.prop_flip:
			mStickmanView.getScene().writeUndo();
			mUnit.flip(mUnit.getBasePoint());
			break;
			
		case R.id.prop_face:
			mStickmanView.getScene().writeUndo();
			((MainActivity)getActivity()).setFace();
			break;
			
		case R.id.prop_detach:
			mStickmanView.getScene().writeUndo();
			mUnit.detach();
			// Refreshed because detaching changes whether the detach button should still show.
			updateUI();
			break;
			
		case R.id.prop_delete:
			mStickmanView.getScene().writeUndo();
			mUnit.deleteItself();
			// The deleted unit can no longer be edited, so the view moves the selection elsewhere.
			mStickmanView.selectAnother();
			break;
			
		case R.id.prop_edit_custom:
			((MainActivity)getActivity()).editCustomItem(mUnit);
			break;
			
		case R.id.prop_rearrange_up:
			mStickmanView.getScene().writeUndo();
			mUnit.getOwnFrame().rearrange(mUnit, true);
			// Refreshed so the up and down buttons match the unit's new place in the frame.
			updateUI();
			break;
			
		case R.id.prop_rearrange_down:
			mStickmanView.getScene().writeUndo();
			mUnit.getOwnFrame().rearrange(mUnit, false);
			updateUI();
			break;
			
		default:
			break;
		}
		mStickmanView.invalidate();
	}

	/**
	 * Called when the selection changes. Listeners are not attached again, because they already
	 * read mUnit.
	 */
	public void update(Unit activeUnit) {
		mUnit = activeUnit;
		updateUI();
	}
}
