/*
 * Builds the dialog's layout in code as one vertical column: the fixed checkbox, the attachment
 * radio group, help texts and an OK button. The constructor copies the point's current values into
 * the controls. apply() writes them back only when OK is pressed, so closing the dialog any other
 * way leaves the point unchanged. Whether slave is allowed is decided once, when the dialog is
 * built.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

/**
 * Point settings: whether the point is fixed, and how it attaches to other items (common, master,
 * or slave). A unit hangs on a master of another unit by one slave point, so slave is offered only
 * while no other point of the unit is a slave. Changes are applied on OK.
 */
public class EditPointDialog extends Dialog {

	private EditPoint mPoint;
	private CheckBox mFixed;
	private RadioButton mNone, mMaster, mSlave;

	public EditPointDialog(Context context, EditPoint point) {
		super(context);
		mPoint = point;
		setTitle(R.string.point_settings);

		int pad = ScrProps.scale(12);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		mFixed = new CheckBox(context);
		mFixed.setText(R.string.point_fixed);
		mFixed.setChecked(point.mFixed);
		root.addView(mFixed);
		root.addView(helpText(context, R.string.att_sett_fixed_help));

		TextView attTitle = new TextView(context);
		attTitle.setText(R.string.attachment_settings);
		attTitle.setPadding(0, pad, 0, 0);
		root.addView(attTitle);

		RadioGroup group = new RadioGroup(context);
		mNone = radio(context, group, R.string.att_sett_none);
		mMaster = radio(context, group, R.string.att_sett_master);
		mSlave = radio(context, group, R.string.att_sett_slave);
		// If another point of the same unit is already a slave, the slave choice is disabled and
		// its help text is swapped for the one that explains why.
		boolean slaveTaken = hasOtherSlave();
		mSlave.setEnabled(!slaveTaken);
		root.addView(group);
		root.addView(helpText(context, R.string.att_sett_master_help));
		root.addView(helpText(context, slaveTaken ? R.string.att_sett_slave_disabled : R.string.att_sett_slave_help));

		// Values 1 and 2 pick master and slave; any other value shows as common, and it is saved
		// as 0 once OK is pressed.
		switch (point.mAttachable) {
			case 1:
				mMaster.setChecked(true);
				break;
			case 2:
				mSlave.setChecked(true);
				break;
			default:
				mNone.setChecked(true);
				break;
		}

		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply();
				dismiss();
			}
		});
		root.addView(ok);

		setContentView(root);
	}

	private boolean hasOtherSlave() {
		EditUnit unit = mPoint.getOwnUnit();
		// A point with no owning unit has no other points to compare against, so slave stays
		// available.
		if (unit == null) {
			return false;
		}
		for (EditPoint p : unit.mPoints) {
			// The edited point itself is skipped, so a point that is already a slave can keep that
			// setting or drop it.
			if (p != mPoint && p.mAttachable == 2) {
				return true;
			}
		}
		return false;
	}

	private void apply() {
		mPoint.mFixed = mFixed.isChecked();
		// Exactly one radio button is checked, because the constructor always checks one and they
		// share a RadioGroup; the final else maps common to 0.
		if (mMaster.isChecked()) {
			mPoint.mAttachable = 1;
		} else if (mSlave.isChecked()) {
			mPoint.mAttachable = 2;
		} else {
			mPoint.mAttachable = 0;
		}
	}

	private static RadioButton radio(Context ctx, RadioGroup group, int textId) {
		RadioButton b = new RadioButton(ctx);
		// Each button gets its own generated id, which RadioGroup uses to track the checked
		// button.
		b.setId(View.generateViewId());
		b.setText(textId);
		group.addView(b);
		return b;
	}

	private static TextView helpText(Context ctx, int textId) {
		TextView t = new TextView(ctx);
		t.setText(textId);
		// The size is in sp, so help texts come out smaller than the default text.
		t.setTextSize(12);
		return t;
	}
}
