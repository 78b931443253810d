// Stand-in for the old Facebook SDK sample's com.facebook.android.BaseRequestListener, which
// facebook-android-sdk 3.23.1 does not contain: a RequestListener whose failure callbacks only
// log, so subclasses override just what they need.
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	private static final String TAG = "Facebook";

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, "Facebook error: " + e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, "Resource not found: " + e.getMessage());
	}

	@Override
	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "Network error: " + e.getMessage());
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(TAG, "Invalid URL: " + e.getMessage());
	}
}
