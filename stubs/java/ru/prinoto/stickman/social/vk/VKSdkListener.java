// Stand-in for the VK SDK's VKSdkListener (the app bundles the VK SDK under its own package; the
// SDK is not available here): the session events VKSdk reports to the app.
package ru.prinoto.stickman.social.vk;

import ru.prinoto.stickman.social.vk.api.VKError;

public interface VKSdkListener {
	void onCaptchaError(VKError captchaError);

	void onTokenExpired(VKAccessToken expiredToken);

	void onAccessDenied(VKError authorizationError);

	void onReceiveNewToken(VKAccessToken newToken);

	void onAcceptUserToken(VKAccessToken token);

	void onRenewAccessToken(VKAccessToken token);
}
