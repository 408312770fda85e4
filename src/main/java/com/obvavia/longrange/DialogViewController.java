/*
 * Subclasses supply a title resource, toolbar items and a content view through the onGet hooks.
 * onCreateView stacks these top to bottom in a vertical LinearLayout and skips any that is absent.
 * Toolbar clicks go to onAction.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavia.ui.Toolbar;
import com.obvavia.ui.ViewController;

/** A view controller made of a title, a toolbar of buttons and a content view. */
public abstract class DialogViewController extends ViewController {

	/** The title's string resource; 0 for no title. */
	protected int onGetTitleResId() {
		return 0;
	}

	/**
	 * Null adds no toolbar.
	 */
	protected Toolbar.ButtonItem[] onGetToolbarItems() {
		return null;
	}

	protected abstract View onGetContentView(LayoutInflater inflater);

	/** A toolbar button was clicked. */
	protected void onAction(int key) {
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// onGetTitleResId is called twice, once for the test and once for the text, so it must
		// return the same value both times.
		if (onGetTitleResId() != 0) {
			TextView title = new TextView(getContext());
			title.setText(onGetTitleResId());
			title.setTextAppearance(android.R.style.TextAppearance_Material_Title);
			title.setPadding(16, 16, 16, 8);
			layout.addView(title);
		}
		Toolbar.ButtonItem[] items = onGetToolbarItems();
		if (items != null) {
			Toolbar toolbar = new Toolbar(getContext());
			toolbar.setItems(items);
			toolbar.setOnActionListener(this::onAction);
			layout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		View content = onGetContentView(inflater);
		// Height 0 with weight 1 gives the content all the height left below the title and
		// toolbar.
		if (content != null)
			layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return layout;
	}
}
