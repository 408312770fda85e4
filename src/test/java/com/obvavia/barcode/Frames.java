package com.obvavia.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import com.obvavia.Application;
import com.obvavia.ui.ViewController;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Camera preview frames (NV21) showing barcodes drawn by ZXing's encoder on white; finding views and the scanner's camera. */
public final class Frames {
	public static final int WIDTH = 640, HEIGHT = 480;

	private final byte[] mData = new byte[WIDTH * HEIGHT * 3 / 2];

	public Frames() {
		Arrays.fill(mData, 0, WIDTH * HEIGHT, (byte)255);
		Arrays.fill(mData, WIDTH * HEIGHT, mData.length, (byte)128);
	}

	/** Draws the barcode of text with its top left corner at (x, y), width by height pixels. */
	public Frames draw(com.google.zxing.BarcodeFormat format, String text, int x, int y, int width, int height) {
		return draw(format, text, x, y, width, height, false);
	}

	/** As above; turned, the barcode runs down the frame from (x, y), as one across a phone's screen reaches its camera. */
	public Frames draw(com.google.zxing.BarcodeFormat format, String text, int x, int y, int width, int height, boolean turned) {
		try {
			BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
			for (int row = 0; row < matrix.getHeight(); row++)
				for (int col = 0; col < matrix.getWidth(); col++)
					if (matrix.get(col, row))
						mData[turned ? (y + col) * WIDTH + x + row : (y + row) * WIDTH + x + col] = 0;
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	public byte[] bytes() {
		return mData;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, Predicate<View> test) {
		if (test.test(view))
			return (T)view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			View found = find(((ViewGroup)view).getChildAt(i), test);
			if (found != null)
				return (T)found;
		}
		return null;
	}

	/** The scanner screen on top: its preview surface is made and its camera returned. */
	public static Camera showScanner() {
		List<ViewController> stack = ReflectionHelpers.getField(Application.getMainActivity(), "mViewControllers");
		ViewController scanner = stack.get(stack.size() - 1);
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mCameraManager"), "mCamera");
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
		SurfaceView preview = find(scanner.getView(), v -> v instanceof SurfaceView);
		((SurfaceHolder.Callback)scanner).surfaceCreated(preview.getHolder());
		return camera;
	}

}
