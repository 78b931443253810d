// Stand-in for the VK SDK's VKApiLink (the app bundles the VK SDK under its own package; the SDK
// is not available here): a link attached to a wall post.
package ru.prinoto.stickman.social.vk.api.model;

public class VKApiLink {
	public String title;
	public String url;
}
