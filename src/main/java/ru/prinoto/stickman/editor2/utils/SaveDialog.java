/*
 * Builds the name prompt in code: an EditText above a hidden warning line, with a text watcher
 * that shows the warning whenever exists() finds a file of the trimmed name in dir. The Save
 * button trims the text again and calls the callback only for a non-empty name that
 * FileUtils.isGoodFileName accepts; otherwise it shows a toast. Cancel does nothing.
 */
package ru.prinoto.stickman.editor2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;

/**
 * Asks for a name to save under. A warning shows while a file of that name (any extension) is
 * already in dir. The chosen name goes to the callback with the slot number given.
 */
public class SaveDialog {

	public interface OnNameSelected {
		void onNameSelected(String name, int slotNumber);
	}

	public static void show(final Context ctx, final File dir, final OnNameSelected callback,
			String defaultName, final int slotNumber) {
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);

		final EditText edit = new EditText(ctx);
		edit.setSingleLine(true);
		root.addView(edit);

		final TextView warning = new TextView(ctx);
		warning.setText(R.string.warning_override);
		warning.setVisibility(View.GONE);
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
				warning.setVisibility(exists(dir, s.toString().trim()) ? View.VISIBLE : View.GONE);
			}
		});
		// The watcher is attached before the default name is set, so setText runs afterTextChanged
		// and the warning is already right when the dialog opens.
		if (defaultName != null) {
			edit.setText(defaultName);
			edit.selectAll();
		}

		new AlertDialog.Builder(ctx)
				.setTitle(R.string.save_item)
				.setView(root)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = edit.getText().toString().trim();
						// The AlertDialog still closes after this return, so a rejected name means
						// opening the dialog again.
						if (TextUtils.isEmpty(name) || !FileUtils.isGoodFileName(name)) {
							Toast.makeText(ctx, R.string.ill_filename, Toast.LENGTH_LONG).show();
							return;
						}
						callback.onNameSelected(name, slotNumber);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private static boolean exists(File dir, String name) {
		String[] files = dir.list();
		// dir.list() gives null when dir is not a readable directory; an empty name never counts
		// as existing.
		if (files == null || name.length() == 0) {
			return false;
		}
		for (String f : files) {
			// && binds tighter than ||, so a file matches when it is exactly the name or the name
			// plus a single extension. For "pic", "pic.png" matches, but "pic.old.png" and
			// "picture.png" do not.
			if (f.equals(name) || f.startsWith(name + ".") && f.indexOf('.', name.length() + 1) == -1) {
				return true;
			}
		}
		return false;
	}
}
