// Stand-in for the VK SDK's wall section of the API (the app bundles the VK SDK under its own
// package; the SDK is not available here): builds wall requests.
package ru.prinoto.stickman.social.vk.api;

public class VKApiWall {
	public VKRequest post(VKParameters params) {
		return new VKRequest("wall.post", params);
	}
}
