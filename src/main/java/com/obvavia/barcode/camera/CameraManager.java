/*
 * Wraps the legacy Android camera for barcode preview: openCamera opens a camera through
 * HardwareUtil and applies the configuration manager's settings, setPreviewSurface attaches a
 * display surface, and startPreview sets the display orientation, starts the preview and applies
 * the focus mode. Frames are pulled one at a time with requestPreviewFrame, and each arrives in
 * PreviewCallback, which passes the bytes and the configured camera resolution to the registered
 * listener. The mPreviewing flag ties everything together: it gates frame requests, frame
 * delivery, focus calls and the repeating focus loop. openCamera must succeed before the other
 * calls. closeCamera stops the preview before disposing the camera.
 */
package com.obvavia.barcode.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obvavia.Application;
import com.obvavia.Disposable;
import com.obvavia.Log;
import com.obvavia.ObjectUtil;
import com.obvavia.drawing.Size;
import com.obvavia.ui.HardwareUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public final class CameraManager implements Disposable {
	/**
	 * Delay between focus runs in the repeating loop that AutoFocusCallback schedules and
	 * AutoFocusRunnable carries out.
	 */
	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;
	private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
	private final AutoFocusRunnable mAutoFocusRunnable = new AutoFocusRunnable();
	private final PreviewCallback mPreviewCallback = new PreviewCallback();
	private Camera mCamera;
	/**
	 * True from startPreview until stopPreview; frames that arrive and focus loop steps that run
	 * while it is false are ignored.
	 */
	private boolean mPreviewing;
	private OnPreviewImageAvailableListener mOnPreviewImageAvailableListener;
	public static final int AUTO_FOCUS_MODE_ONESHOT = 1;
	public static final int AUTO_FOCUS_MODE_CONTINUOUS = 2;
	/**
	 * Starts as continuous and changes only when setAutoFocusMode finds a supported camera focus
	 * mode, so it holds the last mode that was actually applied.
	 */
	private int mAutoFocusMode = AUTO_FOCUS_MODE_CONTINUOUS;
	private Point mPreviewSurfaceResolution;

	private CameraConfigurationManager mConfigManager;
	/**
	 * Passed to HardwareUtil.openCameraIfPossible when the camera opens; getVideoRotation later
	 * reads its facing and sensor orientation.
	 */
	private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();

	public CameraManager() {
		super();

		mConfigManager = new CameraConfigurationManager();
	}

	@Override
	public void dispose() {
		closeCamera();
	}

	/**
	 * An already open camera is reused, but its configuration is applied again on every call; the
	 * result is false only when no camera could be obtained.
	 */
	public boolean openCamera(boolean isUseFrontCamera) {
		boolean isOpenSuccessfully = false;
		if (mCamera == null) {
			mCamera = HardwareUtil.openCameraIfPossible(isUseFrontCamera, mCameraInfo);
		}
		if (mCamera != null) {
			mConfigManager.initFromCameraParameters(mCamera);
			mConfigManager.setDesiredCameraParameters(mCamera);
			isOpenSuccessfully = true;
		}

		return isOpenSuccessfully;
	}

	public boolean setPreviewSurface(SurfaceHolder surfaceHolder) {
		boolean isSuccessfully = false;
		try {
			mCamera.setPreviewDisplay(surfaceHolder);
			isSuccessfully = true;
		} catch (IOException e) {
			Log.log("CameraManager", e);
		}

		return isSuccessfully;
	}

	/**
	 * The stored Point is replaced only when a dimension differs, e.g. 1280x720 followed by
	 * 1280x720 keeps the same object, while 720x1280 replaces it.
	 */
	public void setPreviewSurfaceResolution(int width, int height) {
		if (mPreviewSurfaceResolution != null) {
			if (mPreviewSurfaceResolution.x != width || mPreviewSurfaceResolution.y != height) {
				mPreviewSurfaceResolution = new Point(width, height);
			}
		} else {
			mPreviewSurfaceResolution = new Point(width, height);
		}

	}

	/**
	 * Stopping first resets mPreviewing, so callbacks that arrive late drop their frame and end
	 * the focus loop.
	 */
	public void closeCamera() {
		if (mCamera != null) {
			stopPreview();
			mCamera = ObjectUtil.dispose(mCamera);
		}
	}

	/**
	 * Orientation is set while mPreviewing is still false, so adjustCameraOrientation does not
	 * restart the preview. The focus mode is applied after the flag is set, so a triggered
	 * autofocus can run.
	 */
	public void startPreview() {
		if (mCamera != null && !mPreviewing) {
			adjustCameraOrientation();

			mCamera.startPreview();
			mPreviewing = true;

			setAutoFocusMode(mAutoFocusMode);
		}
	}

	/**
	 * Example for a back camera with sensor orientation 90 and display rotation 90: (90 - 90 +
	 * 360) % 360 = 0. For a front camera with orientation 270 at rotation 0: (270 + 0) % 360 =
	 * 270, then (360 - 270) % 360 = 90 to undo the mirroring.
	 */
	public int getVideoRotation() {
		Display display = Application.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (mCameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (mCameraInfo.orientation - degrees + 360) % 360;
		}

		return result;
	}

	public void adjustCameraOrientation() {
		int rotation = getVideoRotation();

		// The display orientation is changed while the preview is stopped. A running preview is
		// then restarted and a new frame is requested so delivery to the listener continues.
		if (mPreviewing) {
			mCamera.stopPreview();
		}

		mCamera.setDisplayOrientation(rotation);

		if (mPreviewing) {
			mCamera.startPreview();
			requestPreviewFrame();
		}
	}

	public void stopPreview() {
		if (mCamera != null && mPreviewing) {
			mCamera.stopPreview();
			mPreviewing = false;

		}
	}

	/**
	 * Each call delivers at most one frame, so a continuous scan must call again after every frame
	 * it receives.
	 */
	public void requestPreviewFrame() {
		if (mCamera != null && mPreviewing) {
			mCamera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}

	/**
	 * Re-checks the camera, the preview and the mode when it runs, so stopping the preview or
	 * switching to one-shot mode ends the repeating loop.
	 */
	private class AutoFocusRunnable implements Runnable {
		@Override
		public void run() {
			if (mCamera != null && mPreviewing && mAutoFocusMode == AUTO_FOCUS_MODE_CONTINUOUS) {
				mCamera.autoFocus(mAutoFocusCallback);
			}
		}
	}

	/**
	 * The size passed on is the configured camera resolution, not a value derived from the byte
	 * array length.
	 */
	private class PreviewCallback implements Camera.PreviewCallback {
		@Override
		public void onPreviewFrame(byte[] imageData, Camera camera) {
			if (mPreviewing) {
				Point resolution = mConfigManager.getCameraResolution();
				Size size = new Size(resolution.x, resolution.y);
				if (mOnPreviewImageAvailableListener != null) {
					mOnPreviewImageAvailableListener.onImageAvailable(CameraManager.this, imageData, size);
				}
			}
		}
	}

	private class AutoFocusCallback implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Keeps focus going every 1500 ms while previewing in continuous mode. The loop ends
			// when the mode changes or the preview stops. It only starts when plain auto focus is
			// the fallback. A step still pending from an earlier loop is replaced, so one loop runs.
			if (mAutoFocusMode == AUTO_FOCUS_MODE_CONTINUOUS && mPreviewing) {
				Application.cancelRunOnMainThread(mAutoFocusRunnable);
				Application.runOnMainThreadWithDelay(mAutoFocusRunnable, AUTOFOCUS_INTERVAL_MS);
			}
		}
	}

	public interface OnPreviewImageAvailableListener {
		void onImageAvailable(CameraManager cameraManager, byte[] image, Size imageSize);
	}

	public void setOnPreviewImageAvailableListener(OnPreviewImageAvailableListener listener) {
		mOnPreviewImageAvailableListener = listener;
	}

	/**
	 * Passing a null callback means this single focus never starts the repeating loop.
	 */
	public void doOneShotFocus() {
		if (mCamera != null && mPreviewing) {
			mCamera.autoFocus(null);
		}
	}

	/**
	 * Macro focus alone does not count here, even though setAutoFocusMode accepts macro as a
	 * fallback.
	 */
	public boolean isAutoFocusSupported() {
		boolean supported = false;

		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters != null) {
				List<String> focusModes = parameters.getSupportedFocusModes();
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
						|| focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
						|| focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					supported = true;
				}
			}
		}

		return supported;
	}

	public int getAutoFocusMode() {
		return mAutoFocusMode;
	}

	/**
	 * One-shot mode picks auto, else macro. Continuous mode first tries continuous-picture, then
	 * continuous-video on ICS and later, and falls back to auto, then macro. Only auto triggers a
	 * focus call, and only during preview; its callback then starts the 1500 ms loop. If no mode
	 * matches, both the parameters and mAutoFocusMode stay unchanged.
	 */
	public void setAutoFocusMode(int autoFocusMode) {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters != null) {
				List<String> focusModes = parameters.getSupportedFocusModes();
				String focusMode = null;
				boolean triggerFocus = false;

				if (autoFocusMode == AUTO_FOCUS_MODE_ONESHOT) {
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
						triggerFocus = true;
					} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
						focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
					}
				} else if (autoFocusMode == AUTO_FOCUS_MODE_CONTINUOUS) {
					if (Application.getOSVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
							focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
						} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
							focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
						}
					}

					if (focusMode == null) {
						if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
							focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
							triggerFocus = true;
						} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
							focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
						}
					}
				}

				if (focusMode != null) {
					mAutoFocusMode = autoFocusMode;

					parameters.setFocusMode(focusMode);
					mCamera.setParameters(parameters);

					if (triggerFocus && mPreviewing) {
						mCamera.autoFocus(mAutoFocusCallback);
					}
				}
			}
		}
	}

	/**
	 * The match against torch ignores case. Any exception, including one from a camera that is not
	 * open, leaves the result false.
	 */
	public boolean hasTorch() {
		boolean hasTorch = false;
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters != null) {
				List<String> flashModes = parameters.getSupportedFlashModes();
				Iterator<String> i = flashModes.iterator();
				while (i.hasNext()) {
					String flashMode = i.next();
					if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
						hasTorch = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hasTorch;
	}

	/**
	 * Reads the current flash mode and writes the same parameters back; any exception leaves the
	 * result false.
	 */
	public boolean isTorchOn() {
		boolean on = false;
		if (mCamera != null) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				String flashMode = parameters.getFlashMode();
				if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
					on = true;
				}
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return on;
	}

	/**
	 * Exceptions are printed and ignored, so the caller cannot tell whether the torch actually
	 * changed.
	 */
	public void switchTorch(boolean on) {
		if (mCamera != null) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters
						.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
