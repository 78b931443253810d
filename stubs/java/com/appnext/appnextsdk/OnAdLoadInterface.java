// Stand-in for the Appnext ad SDK's OnAdLoadInterface (the SDK is not served by Maven Central):
// called when an ad has been loaded.
package com.appnext.appnextsdk;

public interface OnAdLoadInterface {
	void adLoaded();
}
