// Stand-in for the old Facebook SDK sample's com.facebook.android.Utility, which
// facebook-android-sdk 3.23.1 does not contain: the app-wide Facebook client and its
// asynchronous request runner.
package com.facebook.android;

public class Utility {
	public static Facebook mFacebook;
	public static AsyncFacebookRunner mAsyncRunner;
}
