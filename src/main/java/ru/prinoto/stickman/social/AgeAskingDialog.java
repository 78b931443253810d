package ru.prinoto.stickman.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import ru.prinoto.stickman.StickmanApp;

/**
 * Asks the user's age before a pack meant for adults is opened. The answer is kept in the default
 * preferences, so once an accepted age has been given, ageIsAccepted() is true and the question is
 * not asked again. The callback gets true for an accepted age and false for a lower age or a
 * cancel.
 */
public class AgeAskingDialog extends DialogFragment {

	public interface Callback {
		void onResult(boolean res);
	}

	private static final String PREF_AGE = "user_age";
	private static final int ACCEPTED_AGE = 18;

	private Callback mCallback;

	/**
	 * For the fragment manager when it recreates the dialog; such a dialog has no callback.
	 */
	public AgeAskingDialog() {
	}

	/**
	 * @param fragment the fragment that asks; it forwards its activity results to this dialog
	 */
	public AgeAskingDialog(Callback callback, Fragment fragment) {
		mCallback = callback;
	}

	public static boolean ageIsAccepted() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
		return prefs.getInt(PREF_AGE, 0) >= ACCEPTED_AGE;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint("18");

		return new AlertDialog.Builder(getActivity())
				.setTitle("How old are you?")
				.setMessage("This pack is for adults (" + ACCEPTED_AGE + "+). Please enter your age.")
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						int age = 0;
						if (!TextUtils.isEmpty(text) && text.length() < 4) {
							age = Integer.parseInt(text);
						}
						SharedPreferences.Editor ed = PreferenceManager
								.getDefaultSharedPreferences(StickmanApp.sInstance).edit();
						ed.putInt(PREF_AGE, age);
						ed.commit();
						report(age >= ACCEPTED_AGE);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						report(false);
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		report(false);
	}

	/**
	 * The host fragment forwards its activity results here. This dialog starts no activity of its
	 * own, so none of them is for it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void report(boolean accepted) {
		if (mCallback != null) {
			mCallback.onResult(accepted);
		}
	}
}
