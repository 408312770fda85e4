package com.obvavia.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.EventInfo;

import java.util.List;

/**
 * A screen of its own: its content (onCreateView) under a toolbar of its actions (onGetActions).
 * It is pushed on the main activity, covering what is below, or shown as a dialog; popping it
 * destroys its view and tells the dismiss listener.
 */
public class ViewController {

	public interface OnDismissListener {
		void onDismiss(ViewController viewController, EventInfo info);
	}

	private View mView;
	private Dialog mDialog;
	private OnDismissListener mOnDismissListener;

	public Context getContext() {
		return Application.getMainActivity();
	}

	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	protected ActionItemList onGetActions() {
		return null;
	}

	protected void onActionSelected(ActionItem actionItem) {
	}

	/** Called when the view is destroyed, before the dismiss listener is told. */
	protected void onDestroyView() {
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	/** The view, created on the first call. */
	public View getView() {
		if (mView == null) {
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			ActionItemList actions = onGetActions();
			if (actions != null) {
				final List<ActionItem> items = actions.getVisibleActions();
				Toolbar.ButtonItem[] buttons = new Toolbar.ButtonItem[items.size()];
				for (int i = 0; i < buttons.length; i++)
					buttons[i] = new Toolbar.ButtonItem(items.get(i).getID(), AppResourceManager.getString(items.get(i).getTitleResId()));
				Toolbar toolbar = new Toolbar(getContext());
				toolbar.setItems(buttons);
				toolbar.setOnActionListener(new Toolbar.OnActionListener() {
					@Override
					public void action(int key) {
						for (ActionItem item : items)
							if (item.getID() == key)
								onActionSelected(item);
					}
				});
				layout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			View content = onCreateView(LayoutInflater.from(getContext()), layout);
			if (content != null) {
				UIUtil.removeViewFromParent(content);
				layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			}
			mView = layout;
		}
		return mView;
	}

	public void showViewControllerAsDialog() {
		mDialog = new Dialog(getContext());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(getView());
		mDialog.setOnDismissListener(dialog -> destroy());
		mDialog.show();
	}

	public void showViewControllerAsDialog(long delayMillis) {
		Application.runOnMainThreadWithDelay(this::showViewControllerAsDialog, delayMillis);
	}

	/** Closes this controller, whether it was pushed or shown as a dialog. */
	public void popViewController() {
		if (mDialog != null)
			mDialog.dismiss();
		else
			Application.getMainActivity().popViewController(this);
	}

	void destroy() {
		if (mView != null) {
			onDestroyView();
			UIUtil.removeViewFromParent(mView);
			mView = null;
		}
		mDialog = null;
		if (mOnDismissListener != null)
			mOnDismissListener.onDismiss(this, new EventInfo());
	}
}
