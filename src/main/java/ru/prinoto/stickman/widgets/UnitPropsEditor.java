/*
 * Inflates a properties panel into a given layout and binds it to one Unit. A seek bar edits the
 * unit's opacity as a 0–100 percentage and repaints the StickmanView. Text fields show the unit's
 * short name and its frame's index in the scene. setUnit can rebind the panel to another unit,
 * removeItself empties and hides the host layout, and subclasses can supply another layout through
 * getLayout.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitsFactory;

public class UnitPropsEditor {
	protected static final int POPUP_WIDTH = 320;
	protected Unit mUnit;
	protected LinearLayout mLay;
	protected StickmanView mStickmanView;
	protected SeekBar mSeeker;
	protected TextView mName, mNumber;
	protected UnitsFactory.TYPE mType;

	public UnitPropsEditor(Context ctx, Unit u, LinearLayout layout, StickmanView sv) {
		mStickmanView = sv;
		// With attachToRoot true, inflate returns the parent itself, so mLay is the host layout,
		// not just the inflated panel.
		mLay = (LinearLayout) LayoutInflater.from(ctx).inflate(getLayout(), layout, true);
		mLay.setVisibility(View.VISIBLE);
		mSeeker = (SeekBar) mLay.findViewById(R.id.opacity_seeker);
		mName = (TextView) mLay.findViewById(R.id.props_name);
		mNumber = (TextView) mLay.findViewById(R.id.props_frame_number);
		mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
					
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 50 gives alpha 0.5. Progress set by setUnit also fires this callback.
				float alpha = progress / 100.0f;
				mUnit.setAlpha(alpha);
				mStickmanView.invalidate();
			}
		});

		mType = UnitsFactory.TYPE.UNIT;
		// Must run after the views are looked up, since setUnit writes to them.
		setUnit(u);
	}
	
	protected int getLayout() {
		return R.layout.unit_props;
	}
	
	public void setUnit(Unit u) {
		mUnit = u;
		// The cast truncates, so alpha 0.555 gives progress 55.
		int progress = (int) (mUnit.getAlpha() * 100);
		mSeeker.setProgress(progress);
		mName.setText(mUnit.getShortName());
		Scene sc = mUnit.getScene();
		mNumber.setText("#" + sc.getIndexOf(u.getOwnFrame()));
	}

	public void removeItself() {
		// Removes every child of the host layout, including any views that are not from this
		// panel.
		mLay.removeAllViews();
		mLay.setVisibility(View.GONE);
	}
}
