// Stand-in for the Appnext ad SDK's NoAdsInterface (the SDK is not served by Maven Central):
// called when there is no ad to show.
package com.appnext.appnextsdk;

public interface NoAdsInterface {
	void noAds();
}
