/*
 * Shows whether the video plugin package is installed and offers the right next step.
 * getPluginState asks PackageManager for the package and compares its versionCode with
 * MIN_VERSION_CODE. An up-to-date plugin gets an info button that opens the plugin's own About
 * activity. Otherwise an install or update button opens the plugin's store listing.
 */
package ru.prinoto.stickman;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class Plugins extends RoboActivity {
	public static final String VIDEO_PLUGIN = "ru.prinoto.stickman.vp";
	public static final String ACTION_ABOUT = "ru.prinoto.stickman.PLUGIN_ABOUT";
	
	/**
	 * The three results of getPluginState, which onCreate uses to choose between the buttons.
	 */
	public static final int NOT_INSTALLED = 0;
	public static final int INSTALLED_UPDATED = 1;
	public static final int INSTALLED_OUTDATED = 2;
	
	/**
	 * With 1, any installed versionCode of 1 or more counts as up to date, and only 0 or below is
	 * outdated.
	 */
	private final static int MIN_VERSION_CODE = 1;
	
	@InjectView(R.id.plugin_dl)		private Button mInstall;
	@InjectView(R.id.plugins_installed)      private Button mInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugins);
		setTitle(R.string.avail_plugs);
		
		int state = getPluginState(this, VIDEO_PLUGIN);
		if (INSTALLED_UPDATED == state) {
			mInfo.setVisibility(View.VISIBLE);
			mInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ACTION_ABOUT);
					// An explicit component targets the About activity inside the plugin package.
					i.setComponent(new ComponentName(VIDEO_PLUGIN, "ru.prinoto.stickman.vp.About"));
					startActivity(i);
				}
			});
			mInstall.setVisibility(View.GONE);
		} else {
			mInstall.setVisibility(View.VISIBLE);
			mInfo.setVisibility(View.GONE);
			mInstall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("videopluginRequest");
					Intent i = new Intent();
					// Opens the store's details page for the plugin's package name.
					i.setData(Uri.parse("market://details?id=" + VIDEO_PLUGIN));
					startActivity(i);
				}
			});
			// NOT_INSTALLED shows "install" and INSTALLED_OUTDATED shows "update"; both open the
			// same store page.
			mInstall.setText(state == NOT_INSTALLED ? R.string.install : R.string.update);
		}
	}
	
	/**
	 * @return NOT_INSTALLED, INSTALLED_UPDATED if the plugin of min. required version
	 *         is installed, or INSTALLED_OUTDATED
	 */
	public static int getPluginState(Context ctx, String plugin) {
		PackageManager pm = ctx.getPackageManager();
		try {
			// A missing package throws NameNotFoundException, which falls through to
			// NOT_INSTALLED; versionCode 3, for example, gives INSTALLED_UPDATED.
			PackageInfo packageInfo = pm.getPackageInfo(plugin, PackageManager.GET_ACTIVITIES);
			if (packageInfo.versionCode >= MIN_VERSION_CODE) {
				return INSTALLED_UPDATED;
			} else {
				return INSTALLED_OUTDATED;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return NOT_INSTALLED;
	}
	
    @Override
    protected void onStart()  {
      super.onStart();
      FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
}
