package com.obvavia.longrange;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.ui.UIUtil;

/** A busy indicator shown on the main activity until dismissed (see SharedUI.createBusyHandle). */
public class BusyHandle {

	public enum BusyIndicatorStyle {
		/** A bubble at the top of the screen: a spinner and the text. */
		BusyIndicatorStyle_TOPBUBBLE
	}

	private View mView;

	BusyHandle(final ViewGroup root, final boolean modal, final String text) {
		Application.runOnMainThread(() -> show(root, modal, text), false);
	}

	private void show(ViewGroup root, boolean modal, String text) {
		LinearLayout bubble = new LinearLayout(root.getContext());
		bubble.setGravity(Gravity.CENTER_VERTICAL);
		bubble.setBackgroundColor(0xE0303030);
		bubble.setPadding(16, 8, 16, 8);
		bubble.addView(new ProgressBar(root.getContext(), null, android.R.attr.progressBarStyleSmall));
		TextView label = new TextView(root.getContext());
		label.setText(text);
		label.setTextColor(Color.WHITE);
		label.setPadding(12, 0, 0, 0);
		bubble.addView(label);
		FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		if (modal) {
			// A modal indicator covers the screen and takes every touch until dismissed.
			FrameLayout cover = new FrameLayout(root.getContext());
			cover.setClickable(true);
			cover.addView(bubble, bubbleParams);
			mView = cover;
			root.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			mView = bubble;
			root.addView(bubble, bubbleParams);
		}
	}

	public void dismiss() {
		Application.runOnMainThread(() -> UIUtil.removeViewFromParent(mView), false);
	}
}
