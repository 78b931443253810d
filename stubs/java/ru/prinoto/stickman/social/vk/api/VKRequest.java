// Stand-in for the VK SDK's VKRequest (the app bundles the VK SDK under its own package; the SDK
// is not available here). It has no VK API client: executing a request always ends in the error
// callback with a VKError, on the main thread.
package ru.prinoto.stickman.social.vk.api;

import android.os.Handler;
import android.os.Looper;

public class VKRequest {

	public interface VKRequestListener {
		void onComplete(VKResponse response);

		void onError(VKError error);
	}

	public final String methodName;
	public final VKParameters parameters;
	private Class<?> mModelClass;

	public VKRequest(String methodName, VKParameters parameters) {
		this.methodName = methodName;
		this.parameters = parameters;
	}

	public void setModelClass(Class<?> modelClass) {
		mModelClass = modelClass;
	}

	public void executeWithListener(final VKRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new VKError(VKError.VK_REQUEST_FAILED,
						"No VK connection for " + methodName));
			}
		});
	}
}
