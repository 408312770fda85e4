package com.obvavia.barcode.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;

/** Chooses the camera's preview size and sets it, with NV21 frames, on the camera. */
@SuppressWarnings("deprecation")
final class CameraConfigurationManager {
	/** Frames larger than this (1080p) are slow to decode and gain nothing for barcodes. */
	private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

	private Point mCameraResolution;

	/** Picks the largest supported preview size up to MAX_PREVIEW_PIXELS (else the current one). */
	void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size best = null;
		if (parameters.getSupportedPreviewSizes() != null) {
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				int pixels = size.width * size.height;
				if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height))
					best = size;
			}
		}
		if (best == null)
			best = parameters.getPreviewSize();
		mCameraResolution = new Point(best.width, best.height);
	}

	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(mCameraResolution.x, mCameraResolution.y);
		parameters.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(parameters);
	}

	Point getCameraResolution() {
		return mCameraResolution;
	}
}
