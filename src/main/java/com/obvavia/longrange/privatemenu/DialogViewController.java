package com.obvavia.longrange.privatemenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

import java.util.Arrays;

/**
 * The base of the private-menu editors: a title, a toolbar and the content. An editor that enables
 * advanced options editing gets one more toolbar action, which opens
 * AdvancedOptionsEditingViewController on mAdvancedOptions (its Done changes them, Cancel keeps
 * them). Actions that the editor does not handle reach onAction here.
 */
public abstract class DialogViewController extends com.obvavia.longrange.DialogViewController {

	private static final int ACTION_ADVANCED_OPTIONS = 100;

	protected AdvancedOptionsEditingViewController.AdvancedOptions mAdvancedOptions = new AdvancedOptionsEditingViewController.AdvancedOptions();

	protected boolean onEnableAdvancedOptionsEditing() {
		return false;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container);
		for (int i = 0; i < view.getChildCount() && onEnableAdvancedOptionsEditing(); i++) {
			if (view.getChildAt(i) instanceof Toolbar) {
				Toolbar.ButtonItem[] items = onGetToolbarItems();
				items = Arrays.copyOf(items, items.length + 1);
				items[items.length - 1] = new Toolbar.ButtonItem(ACTION_ADVANCED_OPTIONS, R.string.main_menuitemeditor_advancedoptions_title, 0, HorizontalAlignment.RIGHT);
				((Toolbar) view.getChildAt(i)).setItems(items);
			}
		}
		return view;
	}

	@Override
	protected void onAction(int actionCode) {
		if (actionCode == ACTION_ADVANCED_OPTIONS)
			new AdvancedOptionsEditingViewController(mAdvancedOptions).showViewControllerAsDialog();
	}
}
