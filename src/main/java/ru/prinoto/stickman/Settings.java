package ru.prinoto.stickman;

import android.app.Activity;
import android.os.Bundle;

/**
 * Settings screen: hosts SettingsFragment, which does all the work.
 */
public class Settings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		// On re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
		}
	}
}
