/*
 * Builds the settings screen from the preferences XML and copies each accepted change into the
 * shared AppSettings object held by StickmanApp, so running code sees new values without rereading
 * preferences. Skeleton color goes through a PickerFragment; the chosen color comes back as a
 * local broadcast, is written to the "skeletonPref" string preference, and is reloaded through
 * updateSettings. Backup and restore run Backup calls on AsyncTask threads and report the outcome
 * in a dialog on the UI thread. A small dialog fragment toggles one debug flag straight in
 * PrefUtils.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;

import java.io.File;

import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.Backup;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Created on the first skeleton-color click and reused afterwards, so later clicks show the
	 * same picker instance with a refreshed color.
	 */
	private PickerFragment mPicker;
	
	/**
	 * Dialog with one checkbox that reads and writes the boolean "stickman.debug.purchase_screen"
	 * through PrefUtils. The default is false, and each toggle is stored at once without a confirm
	 * step.
	 */
	public static class DebugFragment extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with a null parent, so the layout root's params are not resolved against
            // the dialog container.
            return inflater.inflate(R.layout.debug, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            CheckBox purch = (CheckBox) view.findViewById(R.id.debug_old_purchase_screen);
            purch.setChecked(PrefUtils.getBoolean("stickman.debug.purchase_screen", false));
            purch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    PrefUtils.writeBoolean("stickman.debug.purchase_screen", b);
                }
            });
        }
    }

    /**
     * Registered only between onResume and onPause, so a color created while this screen is paused
     * is not applied here.
     */
    private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PaletteFragment.ACTION_COLOR_CREATED.equals(intent.getAction())) {
				// A missing extra yields 0. The int is stored as a decimal string because
				// updateSettings parses "skeletonPref" with Integer.parseInt; for example
				// 0xFFFF7100 is stored as "-36608".
				int color = intent.getIntExtra(PaletteFragment.COLOR_CREATED_EXTRA, 0);
				PrefUtils.writeString("skeletonPref", color+"");
				// A direct write does not trigger onPreferenceChange, so the full reload here is
				// what moves the new color into mSkeletonColor.
				StickmanApp.sInstance.updateSettings();
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	     // Must run before the lookups below. Each lookup is cast and dereferenced without a null
	     // check, so every key used here has to exist in the XML.
	     addPreferencesFromResource(R.xml.prefs);
	     
		ListPreference orientation = (ListPreference) findPreference("orientation");
		orientation.setOnPreferenceChangeListener(this);
		// Tablets cannot change orientation; updateSettings gives them the second orientation
		// value by default.
		if (EnvUtils.isTablet()) {
			orientation.setEnabled(false);
		}

		CheckBoxPreference dc = (CheckBoxPreference) findPreference("doubleclickPref");
		dc.setOnPreferenceChangeListener(this);

		CheckBoxPreference showbg = (CheckBoxPreference) findPreference("showbgPref");
		showbg.setOnPreferenceChangeListener(this);

		 CheckBoxPreference vibro = (CheckBoxPreference) findPreference("vibroPref");
		 vibro.setOnPreferenceChangeListener(this);
		 // A device without a vibrator has the option forced off and greyed out, so vibrate calls
		 // are not attempted on it.
		 boolean hasVibro = EnvUtils.hasVibrator();
		 if (!hasVibro) {
		     vibro.setChecked(false);
		     vibro.setEnabled(false);
         }

		 CheckBoxPreference frames = (CheckBoxPreference) findPreference("unlimitedFramesPref");
		 frames.setOnPreferenceChangeListener(this);

         CheckBoxPreference kids = (CheckBoxPreference) findPreference("kidsMode");
         kids.setOnPreferenceChangeListener(this);

         CheckBoxPreference fullScreen = (CheckBoxPreference) findPreference("fullScreen");
         fullScreen.setOnPreferenceChangeListener(this);
         // Full screen is offered only on KITKAT (API 19) or later; older versions force it off
         // and disable it.
         boolean hasFullScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
         if (hasFullScreen == false) {
             fullScreen.setChecked(false);
             fullScreen.setEnabled(false);
         }

		 Preference skelPref = findPreference("skeletonPref");
		 skelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			 
			 @Override
			 public boolean onPreferenceClick(Preference preference) {
				 if (mPicker == null) {
					 mPicker = new PickerFragment();
				 }
				 // The picker starts from the color the app is using now, not from the stored
				 // preference string.
				 mPicker.setColor(StickmanApp.getSettings().mSkeletonColor);
				 mPicker.show(getFragmentManager(), "picker");
				 
				
				 // Returning false leaves the click unconsumed, so the preference's own default
				 // click handling still runs.
				 return false;
			}

			
		});
		
		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getActivity(), About.class);
				startActivity(i);
				return true;
			}
		});
		
		// Both debug entries are disabled, so their click handlers do not fire from the list.
		Preference debug2 = findPreference("debug_2");
		debug2.setEnabled(false);
		debug2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						
			@Override
			public boolean onPreferenceClick(Preference preference) {
                DebugFragment debug = new DebugFragment();
                debug.show(getFragmentManager(), "debug");
				return true;
			}
		});

        Preference debug = findPreference("debug");
        debug.setEnabled(false);
        debug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });

		Preference backupPref = findPreference("backup");
		backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						
			@Override
			public boolean onPreferenceClick(Preference preference) {
				backupAsync();
				return true;
			}
		});
		
		Preference restoreFromBackup = findPreference("restoreFromBackup");
		restoreFromBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A missing archive only shows an error dialog and starts no background work.
				if (!Backup.checkBackupArchive()) {
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setTitle(R.string.error);
					b.setMessage(R.string.error_no_backup_file);
					b.create().show();
				} else {
					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							return Backup.restoreFromBackup();
						}
						
						@Override
						protected void onPostExecute(Boolean restored) {
							// A screen left meanwhile has no activity to show the result on.
							if (getActivity() != null) {
								AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
								b.setTitle(R.string.restore_from_backup);
								// Boolean.TRUE.equals treats a null result as a failure.
								b.setMessage(Boolean.TRUE.equals(restored) ? R.string.restore_is_ready : R.string.error);
								b.create().show();
							}
							// Runs even when the activity is gone, so the custom pack is refreshed
							// from the restored files whether or not the dialog was shown.
							Manifest.getInstance().updateCustomPack();
						}
						
					}.execute();
				}
				return true;
			}
		});
	}

	/**
	 * Leaves outState untouched and skips the superclass, so nothing from this fragment is carried
	 * into a recreated instance.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorSelectedReceiver, new IntentFilter(PaletteFragment.ACTION_COLOR_CREATED));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorSelectedReceiver);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("doubleclickPref")) {
			StickmanApp.getSettings().mUseDoubleClick = (Boolean) newValue; 
		} else if (preference.getKey().equals("prevframePref")) {
			StickmanApp.getSettings().mShowPrevFrame = (Boolean) newValue;
		} else if (preference.getKey().equals("showbgPref")) {
			StickmanApp.getSettings().mShowBg = (Boolean) newValue;		
		} else if (preference.getKey().equals("skeletonPref")) {
			// Expects a decimal int string and throws NumberFormatException on anything else.
			StickmanApp.getSettings().mSkeletonColor = Integer.parseInt(newValue.toString());
		} else if (preference.getKey().equals("vibroPref")) {
			StickmanApp.getSettings().mVibrate = (Boolean) newValue;
		} else if (preference.getKey().equals("bbPref")) {
			StickmanApp.getSettings().mBb = (Boolean) newValue;
		} else if (preference.getKey().equals("unlimitedFramesPref")) {
			// This changes only mMaxFrames (100 or Integer.MAX_VALUE); updateSettings sets
			// mUnlimitedFrames on the next reload.
			StickmanApp.getSettings().setUnlimitedFrames((Boolean) newValue);
		} else if (preference.getKey().equals("kidsMode")) {
			StickmanApp.getSettings().mKidsMode = (Boolean) newValue;
            // Also hides or shows a pack, tells the landing screen to refresh, and reloads the
            // Manifest.
            StickmanApp.setKidsMode((Boolean) newValue);
		} else if (preference.getKey().equals("fullScreen")) {
            StickmanApp.getSettings().mFullScreen = (Boolean) newValue;
        } else if (preference.getKey().equals("orientation")) {

        }

        // One analytics event per accepted change, labelled with the preference key.
        Analytics.event("settings", "clicked", preference.getKey());
		return true;
	}
		
	/**
	 * Builds the archive off the UI thread; a null File from Backup.archiveBackup means the backup
	 * failed.
	 */
	private void backupAsync() {
		new AsyncTask<Void, Void, File>() {

			@Override
			protected File doInBackground(Void... params) {
				return Backup.archiveBackup();
			}
			
			@Override
			protected void onPostExecute(File file) {
				// A screen left meanwhile has no activity to show the result on.
				if (getActivity() == null) {
					return;
				}
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setTitle(R.string.backup);
				Button btn = new Button(getActivity());
				btn.setText("Send");
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				});
				// A null file selects the error message; otherwise the dialog reports that the
				// backup is ready.
				b.setMessage((file == null) ? R.string.error : R.string.backup_is_ready);
				b.create().show();
			}
			
		}.execute();
	}

}
