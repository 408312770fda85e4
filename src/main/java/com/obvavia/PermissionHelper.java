package com.obvavia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.SparseArray;

/**
 * Checks and requests the runtime permissions of one kind of access: 0 video (camera and
 * microphone), 1 camera, 2 microphone, 3 location, 4 phone calls. The main activity hands the
 * request's result back through onRequestPermissionsResult.
 */
public class PermissionHelper {

	private static final String[][] PERMISSIONS = {
			{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
			{ Manifest.permission.CAMERA },
			{ Manifest.permission.RECORD_AUDIO },
			{ Manifest.permission.ACCESS_FINE_LOCATION },
			{ Manifest.permission.CALL_PHONE } };
	private static final int REQUEST_CODE_BASE = 0x5000;
	private static final SparseArray<Runnable[]> sPending = new SparseArray<>();
	private static int sNextRequest;

	private final String[] mPermissions;

	private PermissionHelper(String[] permissions) {
		mPermissions = permissions;
	}

	public static PermissionHelper create(int kind) {
		return new PermissionHelper(PERMISSIONS[kind]);
	}

	/** Whether every permission of the kind is granted. */
	public boolean checkPermission() {
		for (String permission : mPermissions) {
			if (Application.getAppContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/** Asks the user; onGranted runs when all are granted, else onDenied (may be null). */
	public void requestPermission(Runnable onGranted, Runnable onDenied) {
		int requestCode = REQUEST_CODE_BASE + (sNextRequest++ & 0xFFF);
		sPending.put(requestCode, new Runnable[] { onGranted, onDenied });
		Application.getMainActivity().requestPermissions(mPermissions, requestCode);
	}

	/** Called by the main activity with the result of a request; false if the request was not one of these. */
	public static boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
		Runnable[] actions = sPending.get(requestCode);
		if (actions == null)
			return false;
		sPending.remove(requestCode);
		boolean granted = grantResults.length > 0;
		for (int result : grantResults)
			granted &= result == PackageManager.PERMISSION_GRANTED;
		Runnable action = granted ? actions[0] : actions[1];
		if (action != null)
			action.run();
		return true;
	}
}
