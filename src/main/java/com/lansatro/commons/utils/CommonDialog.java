package com.lansatro.commons.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Prompt and confirmation dialogs built in code.
 */
public class CommonDialog {

	public interface PromptDialogCallback {
		/**
		 * Called with the accepted name when the user confirms.
		 */
		void perform(String s);

		/**
		 * True when the name would replace something (e.g. an existing file); the dialog then
		 * shows a warning under the field.
		 */
		boolean hasWarning(String s);
	}

	/**
	 * Asks for a file name. OK refuses an empty name or one with characters a file name cannot
	 * hold (the dialog stays open with a hint); otherwise it closes and calls perform. With
	 * selectAll the initial text is selected, so typing replaces it; else the cursor goes to its
	 * end.
	 */
	public static void askForInput(String initial, final PromptDialogCallback callback, final Activity act,
			String title, boolean selectAll) {
		if (initial == null) {
			initial = "";
		}
		int pad = ScrProps.scale(16);
		LinearLayout root = new LinearLayout(act);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad / 2, pad, 0);

		final EditText edit = new EditText(act);
		edit.setSingleLine(true);
		edit.setText(initial);
		if (selectAll) {
			edit.setSelection(0, initial.length());
		} else {
			edit.setSelection(initial.length());
		}
		root.addView(edit);

		final TextView warning = new TextView(act);
		warning.setTextColor(Color.RED);
		warning.setText("A file with this name exists and will be replaced");
		warning.setVisibility(callback.hasWarning(initial) ? View.VISIBLE : View.GONE);
		root.addView(warning);

		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				warning.setVisibility(callback.hasWarning(s.toString().trim()) ? View.VISIBLE : View.GONE);
			}
		});

		final AlertDialog dialog = new AlertDialog.Builder(act)
				.setTitle(title)
				.setView(root)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		// Set after show, so a refused name does not close the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = edit.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(act, "Please enter a name", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!FileUtils.isGoodFileName(name)) {
					Toast.makeText(act, "A name cannot contain / \\ : * ? \" < > |", Toast.LENGTH_SHORT).show();
					return;
				}
				dialog.dismiss();
				callback.perform(name);
			}
		});
	}

	/**
	 * Asks whether to close the activity; Exit finishes it. Returns false without asking when the
	 * user ticked "Never ask" for this key before, so the caller closes at once.
	 */
	public static boolean askClosingConfirmation(final Activity act, final String key) {
		if (PrefUtils.isCancelled(key)) {
			return false;
		}
		int pad = ScrProps.scale(16);
		final CheckBox neverAsk = new CheckBox(act);
		neverAsk.setText("Never ask");
		LinearLayout root = new LinearLayout(act);
		root.setPadding(pad, pad / 2, pad, 0);
		root.addView(neverAsk);

		new AlertDialog.Builder(act)
				.setTitle("Closing")
				.setMessage("Unsaved changes will be lost. Exit?")
				.setView(root)
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (neverAsk.isChecked()) {
							PrefUtils.cancel(key);
						}
						act.finish();
					}
				})
				.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (neverAsk.isChecked()) {
							PrefUtils.cancel(key);
						}
					}
				})
				.show();
		return true;
	}
}
