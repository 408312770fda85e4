package com.obvavia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.obvavia.EventInfo;

/**
 * A dialog with a message or a content view and up to three buttons. When it closes, the dismiss
 * listener gets the button that closed it, or null when it was cancelled otherwise (back key).
 */
public class CommonDialog {

	public static class ButtonItem {
		private final int mTextResId;

		public ButtonItem(int textResId) {
			mTextResId = textResId;
		}
	}

	/** ALERT has a title bar, DIALOG has none. */
	public enum DialogStyle {
		ALERT, DIALOG
	}

	public interface OnDismissListener {
		void onDismiss(CommonDialog dialog, EventInfo event, ButtonItem button);
	}

	public static final ButtonItem BUTTON_OK = new ButtonItem(android.R.string.ok);
	public static final ButtonItem BUTTON_CANCEL = new ButtonItem(android.R.string.cancel);

	private String mTitle;
	private String mMessage;
	private View mContentView;
	private ButtonItem[] mButtons = new ButtonItem[0];
	private DialogStyle mStyle = DialogStyle.ALERT;
	private OnDismissListener mOnDismissListener;
	private ButtonItem mPressed;

	public static void askOKCancel(Context context, String message, String title, OnDismissListener listener) {
		CommonDialog dialog = new CommonDialog();
		dialog.mTitle = title;
		dialog.setMessage(message);
		dialog.setButtons(BUTTON_OK, BUTTON_CANCEL);
		dialog.setOnDismissListener(listener);
		dialog.show(context);
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setContentView(View view) {
		mContentView = view;
	}

	/** The first button is the positive one, the second the negative one, the third the neutral one. */
	public void setButtons(ButtonItem... buttons) {
		mButtons = buttons;
	}

	public void setDialogStyle(DialogStyle style) {
		mStyle = style;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	public void show(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (mStyle == DialogStyle.ALERT)
			builder.setTitle(mTitle != null && !mTitle.isEmpty() ? mTitle : context.getApplicationInfo().loadLabel(context.getPackageManager()));
		builder.setMessage(mMessage);
		if (mContentView != null)
			builder.setView(mContentView);
		for (int i = 0; i < mButtons.length && i < 3; i++) {
			final ButtonItem button = mButtons[i];
			DialogInterface.OnClickListener onClick = (d, which) -> mPressed = button;
			if (i == 0)
				builder.setPositiveButton(button.mTextResId, onClick);
			else if (i == 1)
				builder.setNegativeButton(button.mTextResId, onClick);
			else
				builder.setNeutralButton(button.mTextResId, onClick);
		}
		builder.setOnDismissListener(d -> {
			if (mOnDismissListener != null)
				mOnDismissListener.onDismiss(this, new EventInfo(), mPressed);
		});
		builder.show();
	}
}
