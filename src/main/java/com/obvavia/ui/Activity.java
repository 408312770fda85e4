package com.obvavia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.obvavia.Application;
import com.obvavia.PermissionHelper;

/** The app's main activity. */
public class Activity extends android.app.Activity {

	public interface OnActivityCompletedListener {
		void onActivityCompleted(int requestCode, int resultCode, Intent data);
	}

	private final SparseArray<OnActivityCompletedListener> mResultListeners = new SparseArray<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.setMainActivity(this);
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
	}
}
