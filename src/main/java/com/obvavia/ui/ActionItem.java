package com.obvavia.ui;

/** An action of a view controller, shown as a button with a title. */
public class ActionItem {
	private final int mID;
	private final int mTitleResId;

	public ActionItem(int id, int titleResId) {
		mID = id;
		mTitleResId = titleResId;
	}

	public int getID() {
		return mID;
	}

	public int getTitleResId() {
		return mTitleResId;
	}
}
