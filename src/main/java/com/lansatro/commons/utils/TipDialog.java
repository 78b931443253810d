package com.lansatro.commons.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

/**
 * A one-off hint: shows the subclass's layout with an OK button. Closing it in any way calls
 * onClose, where callers mark the hint as seen.
 */
public abstract class TipDialog extends DialogFragment {

	public abstract int getLayoutId();

	public void onClose() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Tip")
				.setView(LayoutInflater.from(getActivity()).inflate(getLayoutId(), null))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onClose();
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onClose();
	}
}
