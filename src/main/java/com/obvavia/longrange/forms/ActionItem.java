package com.obvavia.longrange.forms;

/**
 * An action of an element, shown as an image button beside the element's inner view (see
 * LRElement.setActions). The group argument is not kept: an element shows all its actions in one
 * row, in the order given.
 */
public class ActionItem {
	private final int mID;
	private final int mImageResId;

	public ActionItem(int id, int imageResId, int group) {
		mID = id;
		mImageResId = imageResId;
	}

	public int getID() {
		return mID;
	}

	public int getImageResId() {
		return mImageResId;
	}
}
