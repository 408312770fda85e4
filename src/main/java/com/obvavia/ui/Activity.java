package com.obvavia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvavia.Application;
import com.obvavia.Notification;
import com.obvavia.PermissionHelper;
import com.obvavia.longrange.SysBackButtonNotification;
import com.obvavia.longrange.forms.LRContainer;
import com.obvavia.runtime.Forms;

import java.util.ArrayList;

/**
 * The app's main activity. It opens the first form of the app definition through the runtime and
 * shows it; view controllers pushed on it cover the form until they are popped. It tells the app
 * of pause and resume (notifications LnsApplicationPaused, LnsApplicationResumed) and of the back
 * key (LnsSysButtonDown with a SysBackButtonNotification), hands activity results to the listener
 * given with the request, and new intents (e.g. NFC tags) to whoever asked for them.
 */
public class Activity extends android.app.Activity {

	public interface OnActivityCompletedListener {
		void onActivityCompleted(int requestCode, int resultCode, Intent data);
	}

	public interface OnNewIntentListener {
		void onNewIntent(Intent intent);
	}

	private final SparseArray<OnActivityCompletedListener> mResultListeners = new SparseArray<>();
	private final ArrayList<OnNewIntentListener> mNewIntentListeners = new ArrayList<>();
	private final ArrayList<ViewController> mViewControllers = new ArrayList<>();
	private FrameLayout mRoot;
	private LRContainer mForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.setMainActivity(this);
		mRoot = new FrameLayout(this);
		setContentView(mRoot);
		mForm = Forms.openFirstForm();
		mRoot.addView(mForm.getOuterView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mRoot.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
			if (oldR - oldL != 0 && (r - l != oldR - oldL || b - t != oldB - oldT))
				mForm.fireOnSizeChange();
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Notification.post("LnsApplicationResumed", this);
	}

	@Override
	protected void onPause() {
		Notification.post("LnsApplicationPaused", this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Forms.close(mForm);
		super.onDestroy();
	}

	/** The back key goes to the app first; unhandled, it pops the top view controller, or leaves. */
	@Override
	public void onBackPressed() {
		SysBackButtonNotification notification = new SysBackButtonNotification();
		Notification.post("LnsSysButtonDown", notification);
		if (notification.isHandled())
			return;
		if (!mViewControllers.isEmpty())
			mViewControllers.get(mViewControllers.size() - 1).popViewController();
		else
			super.onBackPressed();
	}

	public void pushViewController(ViewController viewController) {
		mViewControllers.add(viewController);
		mRoot.addView(viewController.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void popViewController(ViewController viewController) {
		if (mViewControllers.remove(viewController))
			viewController.destroy();
	}

	/** Starts an activity whose result goes to the listener. */
	public void startActivityForResult(Intent intent, int requestCode, OnActivityCompletedListener listener) {
		mResultListeners.put(requestCode, listener);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnActivityCompletedListener listener = mResultListeners.get(requestCode);
		mResultListeners.remove(requestCode);
		if (listener != null)
			listener.onActivityCompleted(requestCode, resultCode, data);
	}

	public void addOnNewIntentListener(OnNewIntentListener listener) {
		mNewIntentListeners.add(listener);
	}

	public void removeOnNewIntentListener(OnNewIntentListener listener) {
		mNewIntentListeners.remove(listener);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (OnNewIntentListener listener : new ArrayList<>(mNewIntentListeners))
			listener.onNewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
	}
}
