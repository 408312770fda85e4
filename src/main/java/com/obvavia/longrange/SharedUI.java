package com.obvavia.longrange;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvavia.Application;

/** UI shared by the whole app on the main activity: busy indicators and the status bar text. */
public class SharedUI {

	private static TextView sStatusBar;

	public static BusyHandle createBusyHandle(boolean modal, BusyHandle.BusyIndicatorStyle style, String text) {
		return new BusyHandle(root(), modal, text);
	}

	/** Shows the text in a line at the bottom of the screen; null or empty hides it. */
	public static void setStatusBarText(final String text) {
		Application.runOnMainThread(() -> {
			ViewGroup root = root();
			if (sStatusBar == null || sStatusBar.getParent() != root) {
				sStatusBar = new TextView(root.getContext());
				sStatusBar.setBackgroundColor(0xFF303030);
				sStatusBar.setTextColor(Color.WHITE);
				sStatusBar.setPadding(16, 4, 16, 4);
				root.addView(sStatusBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			}
			sStatusBar.setText(text);
			sStatusBar.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
		}, false);
	}

	private static ViewGroup root() {
		return Application.getMainActivity().findViewById(android.R.id.content);
	}
}
