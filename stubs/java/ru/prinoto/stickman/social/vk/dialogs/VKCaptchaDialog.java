// Stand-in for the VK SDK's VKCaptchaDialog (the app bundles the VK SDK under its own package;
// the SDK is not available here). Without a VK connection no captcha image can be loaded, so the
// dialog only tells the user that VK asked for a captcha and why the request stopped.
package ru.prinoto.stickman.social.vk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import ru.prinoto.stickman.social.vk.VKUIHelper;
import ru.prinoto.stickman.social.vk.api.VKError;

public class VKCaptchaDialog {
	private VKError mError;

	public VKCaptchaDialog(VKError error) {
		mError = error;
	}

	public void show() {
		Activity activity = VKUIHelper.getTopActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle("VK")
				.setMessage(mError.errorMessage)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
