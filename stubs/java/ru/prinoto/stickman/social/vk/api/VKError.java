// Stand-in for the VK SDK's VKError (the app bundles the VK SDK under its own package; the SDK is
// not available here): why a VK request or sign-in failed.
package ru.prinoto.stickman.social.vk.api;

public class VKError {
	public static final int VK_AUTHORIZATION_FAILED = -101;
	public static final int VK_REQUEST_FAILED = -102;

	public final int errorCode;
	public final String errorMessage;

	public VKError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
