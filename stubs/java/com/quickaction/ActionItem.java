// Stand-in for the QuickAction popup library's ActionItem (not served by Maven Central):
// one entry of a QuickAction popup, an action id with a title and an optional icon.
package com.quickaction;

import android.graphics.drawable.Drawable;

public class ActionItem {
	private int mActionId;
	private String mTitle;
	private Drawable mIcon;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
