package com.obvavia.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obvavia.Application;

/** Messages to the user on the main activity, and view helpers. */
public class UIUtil {

	/** Shows the error in a dialog on the main activity (from any thread). */
	public static void showError(final String message) {
		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = Application.getMainActivity();
				if (activity != null && !activity.isFinishing())
					new AlertDialog.Builder(activity).setMessage(message)
							.setPositiveButton(android.R.string.ok, null).show();
			}
		}, false);
	}

	public static void showError(Throwable error) {
		String message = error.getLocalizedMessage();
		showError(message != null ? message : error.toString());
	}

	/** Shows the string resource briefly (from any thread). */
	public static void showMessage(final int resId) {
		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Application.getAppContext(), resId, Toast.LENGTH_LONG).show();
			}
		}, false);
	}

	public static void removeViewFromParent(View view) {
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup)view.getParent()).removeView(view);
	}
}
