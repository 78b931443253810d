// Stand-in for the VK SDK's VKAttachments (the app bundles the VK SDK under its own package; the
// SDK is not available here): the attachments of a wall post.
package ru.prinoto.stickman.social.vk.api.model;

import java.util.ArrayList;
import java.util.List;

public class VKAttachments {
	private List<VKApiLink> mLinks = new ArrayList<VKApiLink>();

	public void add(VKApiLink link) {
		mLinks.add(link);
	}
}
