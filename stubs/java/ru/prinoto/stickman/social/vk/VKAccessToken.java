// Stand-in for the VK SDK's VKAccessToken (the app bundles the VK SDK under its own package; the
// SDK is not available here): a VK session token with the id of its user.
package ru.prinoto.stickman.social.vk;

public class VKAccessToken {
	public String userId;
}
