package com.obvavia.ui;

import android.hardware.Camera;

import com.obvavia.Log;

/** Access to the device's hardware. */
@SuppressWarnings("deprecation")
public class HardwareUtil {

	/**
	 * Opens the first front (or back) camera and fills info with its description. Null when there is no
	 * such camera or it cannot be opened.
	 */
	public static Camera openCameraIfPossible(boolean frontCamera, Camera.CameraInfo info) {
		int facing = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				try {
					return Camera.open(id);
				} catch (RuntimeException e) {
					Log.log("HardwareUtil", e);
					return null;
				}
			}
		}
		return null;
	}
}
