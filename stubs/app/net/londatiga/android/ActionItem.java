/*
 * Stand-in for the QuickAction popup library's ActionItem (net.londatiga.android), which no
 * registry serves: one entry of a QuickAction popup, with the members the app calls.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Immutable: the id, title and icon are fixed at construction.
 */
public class ActionItem {
	private final int mActionId;
	private final String mTitle;
	private final Drawable mIcon;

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
