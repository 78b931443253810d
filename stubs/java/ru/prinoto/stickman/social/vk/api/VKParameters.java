// Stand-in for the VK SDK's VKParameters (the app bundles the VK SDK under its own package; the
// SDK is not available here): the named arguments of a VK API call.
package ru.prinoto.stickman.social.vk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {

	/**
	 * @param args name, value, name, value, ...
	 */
	public static VKParameters from(Object... args) {
		VKParameters params = new VKParameters();
		for (int i = 0; i + 1 < args.length; i += 2) {
			params.put(String.valueOf(args[i]), args[i + 1]);
		}
		return params;
	}
}
