package com.obvavia.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The actions of a view controller, each shown or hidden by its id. All are visible at first. */
public class ActionItemList {
	private final ActionItem[] mItems;
	private final Set<Integer> mHidden = new HashSet<>();

	public ActionItemList(ActionItem[] items) {
		mItems = items;
	}

	public void setActionVisible(int id, boolean visible) {
		if (visible)
			mHidden.remove(id);
		else
			mHidden.add(id);
	}

	public List<ActionItem> getVisibleActions() {
		List<ActionItem> visible = new ArrayList<>();
		for (ActionItem item : mItems)
			if (!mHidden.contains(item.getID()))
				visible.add(item);
		return visible;
	}
}
