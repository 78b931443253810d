package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About information: the app name and version. Started as an activity from the settings, or
 * created with its owner activity and shown as a dialog with show().
 */
public class About extends Activity {

	private Activity mOwner;

	public About() {
	}

	/**
	 * For use as a dialog over the owner; the instance is never started as an activity.
	 */
	public About(Activity owner) {
		mOwner = owner;
	}

	public void show() {
		new AlertDialog.Builder(mOwner)
			.setTitle(R.string.appname)
			.setMessage(getAboutText(mOwner))
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.appname);
		TextView text = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(getAboutText(this));
		setContentView(text);
	}

	private static String getAboutText(Context ctx) {
		String version = "";
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ctx.getString(R.string.appname) + " " + version;
	}
}
