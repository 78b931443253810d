// Stand-in for the VK SDK's VKApi (the app bundles the VK SDK under its own package; the SDK is
// not available here): the entry point to the API sections.
package ru.prinoto.stickman.social.vk.api;

public class VKApi {
	public static VKApiWall wall() {
		return new VKApiWall();
	}
}
