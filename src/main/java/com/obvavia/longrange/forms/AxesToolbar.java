/*
 * A horizontally scrolling row with one button per terminal key in KEYS, from Enter through F24. A
 * click calls the delegate with that button's label, so the label and the key name are the same
 * string.
 */
package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** A bar of terminal key buttons (Enter, F1-F24, page keys) that tells its delegate which key was pressed. */
@SuppressLint("ViewConstructor")
public class AxesToolbar extends HorizontalScrollView {

	public interface AxesToolbarDelegate {
		void onButtonClicked(String key);
	}

	private static final String[] KEYS = { "Enter", "PageUp", "PageDown", "F1", "F2", "F3", "F4", "F5", "F6", "F7",
			"F8", "F9", "F10", "F11", "F12", "F13", "F14", "F15", "F16", "F17", "F18", "F19", "F20", "F21", "F22",
			"F23", "F24" };

	public AxesToolbar(Context context, AxesToolbarDelegate delegate) {
		super(context);
		LinearLayout row = new LinearLayout(context);
		for (String key : KEYS) {
			Button button = new Button(context);
			button.setText(key);
			// Keeps the labels as written, so "PageUp" is not shown as PAGEUP.
			button.setAllCaps(false);
			// Each lambda captures its own key, so pressing the F5 button reports "F5".
			button.setOnClickListener(v -> delegate.onButtonClicked(key));
			row.addView(button);
		}
		addView(row);
	}
}
