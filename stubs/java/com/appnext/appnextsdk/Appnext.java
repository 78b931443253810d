// Stand-in for the Appnext ad SDK's interstitial "bubble" (the SDK is not served by Maven
// Central). It loads no ad: cacheAd() reports "no ads" to the NoAdsInterface, the ad is never
// ready and the bubble is never shown.
package com.appnext.appnextsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Appnext {
	private Activity mActivity;
	private String mAppId;
	private OnAdLoadInterface mAdLoadInterface;
	private NoAdsInterface mNoAdsInterface;

	public Appnext(Activity activity) {
		mActivity = activity;
	}

	public void setAppID(String appId) {
		mAppId = appId;
	}

	public void setAdLoadInterface(OnAdLoadInterface adLoadInterface) {
		mAdLoadInterface = adLoadInterface;
	}

	public void setNoAdsInterface(NoAdsInterface noAdsInterface) {
		mNoAdsInterface = noAdsInterface;
	}

	/**
	 * There is no ad network here, so loading always ends with "no ads", reported on the main
	 * thread as a loader would.
	 */
	public void cacheAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mNoAdsInterface != null) {
					mNoAdsInterface.noAds();
				}
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	public void showBubble() {
		// no ad was loaded, so there is nothing to show
	}

	public boolean isBubbleVisible() {
		return false;
	}

	public void hideBubble() {
		// the bubble is never shown
	}
}
