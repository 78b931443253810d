/*
 * Edits the unit selected on a StickmanView from a panel with a thumbnail, an opacity bar in a
 * pop-up row, speech bubble text and color, and a lock that ties the scene to one unit. init
 * stores the view and unit once, and update swaps the unit; both refresh the widgets via updateUI,
 * and a refresh also runs whenever the fragment becomes visible to the user. Bubble colors arrive
 * as local broadcasts from the palette and are received only between onResume and onPause. Edits
 * write an undo step before changing the unit, and each click ends by invalidating the view.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.UIUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

public class UnitPropertiesFragment2 extends RoboFragment implements View.OnClickListener {
	
	@InjectView (R.id.prop_flip) private Button mFlip;
	@InjectView (R.id.prop_delete) private Button mDelete;
	@InjectView (R.id.prop_face) private Button mFace;
	@InjectView (R.id.prop_rearrange_up) private Button mUp;
	@InjectView (R.id.prop_rearrange_down) private Button mDown;
	@InjectView (R.id.prop_edit_custom) private Button mCustomEdit;
	@InjectView (R.id.prop_detach) private Button mDetach;
    @InjectView (R.id.prop_opacity_bar) private SeekBar mSeeker;
	@InjectView (R.id.unit_props_thumb) private ImageButton mThumb;
	@InjectView (R.id.prop_set_text) private Button mSetText;
	@InjectView (R.id.prop_set_opacity) private Button mOpenOpacity;
	@InjectView (R.id.unit_props_opacity_ok) private ImageButton mOpacityOk;
	@InjectView (R.id.unit_props_opacity_lay) private LinearLayout mOpacityLay;
	@InjectView (R.id.prop_lock) private Button mLock;
	
	private Unit mUnit;
	// true while updateUI shows the unit's alpha on the bar
	private boolean mShowingAlpha;
	
	private StickmanView mStickmanView;
	/**
	 * Created on first use and reused for later color choices.
	 */
	private PickerFragment mPicker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_lay_unit2, null);
		
		if (EnvUtils.isTablet()) {
			root.setBackgroundColor(getResources().getColor(R.color.dark_grey));
		}
		
        // Consumes every touch so that it does not reach the canvas beneath the panel.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so colors are applied only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorSelectedReceiver,
				  new IntentFilter(PaletteFragment.ACTION_COLOR_CREATED));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorSelectedReceiver);
	}
	
	private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PaletteFragment.ACTION_COLOR_CREATED.equals(intent.getAction())) {
				// A missing extra yields 0. The color is applied only when the edited unit is a
				// speech bubble.
				int col = intent.getIntExtra(PaletteFragment.COLOR_CREATED_EXTRA, 0);
				if (mUnit instanceof SpeechBubble) {
					((SpeechBubble)mUnit).setColor(col);
					mStickmanView.invalidate();
				}
			}
		}
	};
	
	public void init(StickmanView stickmanView, Unit activeUnit) {
		mStickmanView = stickmanView;
		mUnit = activeUnit;
	
		// updateUI runs before the listeners are attached, so the first progress set here reaches
		// no seek listener.
		updateUI();
		setListeners();
	}
	
	public void updateUI() {
        mShowingAlpha = true;
        mSeeker.setProgress((int) (mUnit.getAlpha() * 100.0f));
        mShowingAlpha = false;
		
		Manifest.Item mi = Manifest.getInstance().findByFullName(mUnit.getName());
		
		// The thumbnail comes from the manifest entry found for the unit's full name, and that
		// entry may be null.
		mThumb.setImageBitmap(Manifest.getInstance().getThumb(mi));
		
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
		
		mSetText.setVisibility((mUnit instanceof SpeechBubble) ? View.VISIBLE : View.GONE);
		
		// A non-empty unlocked unit name means the scene is locked on one unit, so the button
		// shows the unlock icon; otherwise it shows the lock icon.
		boolean lock_others = !TextUtils.isEmpty(mUnit.getScene().getUnlockedUnitName());
		
		Bitmap bm = BitmapFactory.decodeResource(getResources(), lock_others ? R.drawable.props_unlock_others : R.drawable.props_lock_others);
		Drawable d = new BitmapDrawable(getResources(), bm);
		// setCompoundDrawables draws with the bounds already set on the drawable, so those bounds
		// are set to the bitmap's size first.
		d.setBounds(0,0,bm.getWidth(),bm.getHeight());
		mLock.setCompoundDrawables(null, d, null, null);
	}
	
	private void setListeners() {
		mFlip.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mFace.setOnClickListener(this);
		mUp.setOnClickListener(this);
		mDown.setOnClickListener(this);
		mDetach.setOnClickListener(this);
		mCustomEdit.setOnClickListener(this);
		mOpacityOk.setOnClickListener(this);
		mOpenOpacity.setOnClickListener(this);
		mSetText.setOnClickListener(this);
		mThumb.setOnClickListener(this);
		mLock.setOnClickListener(this);
		
		mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Writes one undo entry per drag, then refreshes the current frame's bounding
				// boxes before any alpha changes arrive.
				mStickmanView.getScene().writeUndo();
				mUnit.getScene().currentFrame().updateBoundingBoxes();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The alpha shown for a newly chosen unit is not written back to it or its slaves.
				if (mShowingAlpha) {
					return;
				}
				float val = progress / 100.f;
				mUnit.setAlpha(val);
				for (Unit u : mUnit.getAllSlaves()) {
					u.setAlpha(val);
				}
				mStickmanView.invalidate();
			}
		});
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes each time the page becomes visible, so the panel shows the unit's current
		// state.
		if (isVisibleToUser) updateUI();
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
			// The unlocked unit name is cleared first, dropping any lock before the unit is
			// detached.
			mUnit.getScene().setUnlockedUnitName(null);
			mUnit.detach();
			updateUI();
			break;
			
		case R.id.prop_delete:
			mStickmanView.getScene().writeUndo();
			// Likewise drops any lock before the unit removes itself.
			mUnit.getScene().setUnlockedUnitName(null);
			mUnit.deleteItself();
			// The selection is cleared, since the deleted unit cannot stay selected.
			mStickmanView.selectUnit(null);
			break;
			
		case R.id.prop_edit_custom:
			((MainActivity)getActivity()).editCustomItem(mUnit);
			break;
			
		case R.id.prop_rearrange_up:
			mStickmanView.getScene().writeUndo();
			mUnit.getOwnFrame().rearrange(mUnit, true);
			updateUI();
			break;
			
		case R.id.prop_rearrange_down:
			mStickmanView.getScene().writeUndo();
			mUnit.getOwnFrame().rearrange(mUnit, false);
			updateUI();
			break;
			
		case R.id.unit_props_thumb:
			// Tapping the thumbnail deselects the unit.
			mStickmanView.selectUnit(null);
			mStickmanView.invalidate();
			break;
			
		case R.id.prop_set_opacity:
			// The opacity row stays open until its OK button, onClose or onBackPressed hides it.
			mOpacityLay.setVisibility(View.VISIBLE);
			break;
			
		case R.id.prop_set_text:
			showTextDialog();
			break;
			
		case R.id.prop_lock:
			// Toggles the lock. With no unlocked unit name, the view locks on this unit's name;
			// otherwise the lock is released. The refresh below then swaps the icon.
			if (TextUtils.isEmpty(mUnit.getScene().getUnlockedUnitName())) {
				mStickmanView.lockOnUnit(mUnit.getName());
			} else { // unlock
				mStickmanView.lockOnUnit(null);
			}
			updateUI();
			break;
			
		case R.id.unit_props_opacity_ok:
			mOpacityLay.setVisibility(View.GONE);
			break;
			
		default:
			break;
		}
		mStickmanView.invalidate();
	}
	
	private void selectColor() {
		if (mPicker == null) {
			mPicker = new PickerFragment();
		}
		
		// Callers must make sure the unit is a speech bubble. The picker starts on the bubble's
		// current color and is shown with the platform fragment manager, not the support one.
		mPicker.setColor(((SpeechBubble)mUnit).getColor());
		mPicker.show(getActivity().getFragmentManager(), "picker");
	}

	private void showTextDialog() {
		// Only speech bubbles have text; for any other unit no dialog opens.
		if (!(mUnit instanceof SpeechBubble)) return;
		
		final SpeechBubble bubble = (SpeechBubble)mUnit;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View root = LayoutInflater.from(getActivity()).inflate(R.layout.bubble_input, null);
		
		Button editColor = (Button) root.findViewById(R.id.bubble_color);
		editColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectColor();
			}
		});
		
		final EditText editText = (EditText) root.findViewById(R.id.bubble_text);
		editText.setText(bubble.getText());
		// Text is pushed to the bubble on every change, so the bubble redraws as the user types.
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				bubble.setText(editText.getText().toString());
				mStickmanView.invalidate();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		builder.setView(root);
		
		// The OK button only dismisses the dialog: edits are already applied, and closing the
		// dialog does not revert them.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog dial = builder.create();
		dial.show();
	}

	public void update(Unit activeUnit) {
		mUnit = activeUnit;
		updateUI();
	}

	public void onClose() {
		mOpacityLay.setVisibility(View.GONE);
	}
	
	/**
	 * Returns true when it hid the opacity row, so the caller should skip its own back handling;
	 * otherwise it returns false.
	 */
	public boolean onBackPressed() {
		if (mOpacityLay.getVisibility() == View.VISIBLE) {
			mOpacityLay.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
}
