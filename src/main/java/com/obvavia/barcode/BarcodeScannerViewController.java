package com.obvavia.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.barcode.camera.CameraManager;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.R;
import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera scanning screen: the camera's preview with a viewfinder in its middle. Each preview frame,
 * cropped to the viewfinder, goes to the chosen engine (built-in, or the alternative one); a barcode
 * found reaches the listener. A single scan ends at the first read; a multiple scan goes on until it
 * is stopped (stop action, back key, stopScan).
 */
public class BarcodeScannerViewController extends ViewController implements BarcodeScanner,
		CameraManager.OnPreviewImageAvailableListener, SurfaceHolder.Callback, ViewController.OnDismissListener {

	private static final int ACTION_STOP = 1;
	/** In a multiple scan, the pause after a read before frames are scanned again. */
	private static final long PAUSE_AFTER_READ_MS = 1500;

	private final boolean mUseAltEngine;
	private final boolean mUseFrontCamera;
	private final boolean mFlashOn;
	private int mViewfinderWidth;
	private int mViewfinderHeight;
	private final List<BarcodeFormat> mFormats = new ArrayList<>();
	private boolean mMultipleScan;
	private Listener mListener;
	private final CameraManager mCameraManager = new CameraManager();
	private IBarcodeScannerEngine mEngine;
	private boolean mScanning;
	private SurfaceView mPreview;
	private final Runnable mRequestFrame = new Runnable() {
		@Override
		public void run() {
			mCameraManager.requestPreviewFrame();
		}
	};

	/** A scanner with the built-in or the alternative engine, on the back camera. */
	public BarcodeScannerViewController(boolean useAltEngine) {
		this(useAltEngine, false, false);
	}

	public BarcodeScannerViewController(boolean useAltEngine, boolean useFrontCamera, boolean flashOn) {
		mUseAltEngine = useAltEngine;
		mUseFrontCamera = useFrontCamera;
		mFlashOn = flashOn;
	}

	/** The viewfinder's size in dp; 0 leaves the default (3/4 of the screen's width, 1/2 of its height). */
	public void setViewfinderSize(int width, int height) {
		mViewfinderWidth = width;
		mViewfinderHeight = height;
	}

	@Override
	public void initAsync(BarcodeScannerInitListener listener) {
		if (listener != null)
			listener.onFinished(true, "");
	}

	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void setMultipleScan(boolean multipleScan) {
		mMultipleScan = multipleScan;
	}

	@Override
	public void setDecodeFormats(BarcodeFormat... formats) {
		setDecodeFormats(Arrays.asList(formats));
	}

	public void setDecodeFormats(List<BarcodeFormat> formats) {
		mFormats.addAll(formats);
		if (mEngine != null) {
			for (BarcodeFormat format : formats)
				mEngine.setBarcodeSymbol(format, true);
		}
	}

	/** Opens the camera and shows the screen; false (after telling the user) when there is no camera. */
	@Override
	public boolean startScan() {
		if (mScanning)
			return false;
		if (!mCameraManager.openCamera(mUseFrontCamera)) {
			UIUtil.showError(Application.getAppContext().getString(R.string.main_barcodescanner_error_nocamera));
			if (mListener != null) {
				mListener.onFinished(this);
				mListener.onShutdown(this);
			}
			return false;
		}
		mEngine = mUseAltEngine ? new BarcodeScannerEngine_Google() : new BarcodeScannerEngine_Zbar();
		mEngine.init();
		for (BarcodeFormat format : mFormats)
			mEngine.setBarcodeSymbol(format, true);
		mCameraManager.setOnPreviewImageAvailableListener(this);
		mScanning = true;
		setOnDismissListener(this);
		Application.getMainActivity().pushViewController(this);
		return true;
	}

	/** Closes the screen, which ends the scan. */
	@Override
	public void stopScan() {
		popViewController();
	}

	@Override
	public void destroy() {
		stopScan();
	}

	/** The screen was closed: the camera and engine are released and the listener told. */
	@Override
	public void onDismiss(ViewController viewController, EventInfo info) {
		if (!mScanning)
			return;
		mScanning = false;
		Application.cancelRunOnMainThread(mRequestFrame);
		mCameraManager.closeCamera();
		mEngine.destroy();
		if (mListener != null) {
			mListener.onFinished(this);
			mListener.onShutdown(this);
		}
	}

	@Override
	protected ActionItemList onGetActions() {
		return new ActionItemList(new ActionItem[] { new ActionItem(ACTION_STOP, R.string.main_barcodescanner_button_stopscanning) });
	}

	@Override
	protected void onActionSelected(ActionItem actionItem) {
		stopScan();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		Context context = inflater.getContext();
		FrameLayout layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.BLACK);
		mPreview = new SurfaceView(context);
		mPreview.getHolder().addCallback(this);
		layout.addView(mPreview);
		layout.addView(new ViewfinderView(context));
		return layout;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mScanning && mCameraManager.setPreviewSurface(holder)) {
			mCameraManager.startPreview();
			if (mFlashOn && mCameraManager.hasTorch())
				mCameraManager.switchTorch(true);
			mCameraManager.requestPreviewFrame();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mCameraManager.setPreviewSurfaceResolution(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCameraManager.stopPreview();
	}

	/** Scans the frame within the viewfinder; without a read, the next frame is asked for. */
	@Override
	public void onImageAvailable(CameraManager cameraManager, byte[] image, Size imageSize) {
		if (!mScanning)
			return;
		Rect crop = crop(imageSize.getWidth(), imageSize.getHeight());
		BarcodeScanResult result = mEngine.scanImage(image, imageSize.getWidth(), imageSize.getHeight(), crop.left,
				crop.top, crop.width(), crop.height());
		if (result == null) {
			cameraManager.requestPreviewFrame();
			return;
		}
		if (mListener != null)
			mListener.onRead(this, result, "CAMERA");
		if (!mMultipleScan)
			stopScan();
		else if (mScanning)
			Application.runOnMainThreadWithDelay(mRequestFrame, PAUSE_AFTER_READ_MS);
	}

	/** The viewfinder in a view of that size: centred, of the size set in dp, at most the view's. */
	private Rect viewfinder(int viewWidth, int viewHeight) {
		int width = mViewfinderWidth > 0 ? (int)Application.convertDpToPixel(mViewfinderWidth) : viewWidth * 3 / 4;
		int height = mViewfinderHeight > 0 ? (int)Application.convertDpToPixel(mViewfinderHeight) : viewHeight / 2;
		width = Math.min(width, viewWidth);
		height = Math.min(height, viewHeight);
		int left = (viewWidth - width) / 2, top = (viewHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	/**
	 * The viewfinder in frame pixels. The preview fills the view, so the viewfinder takes the same share
	 * of the frame as of the view; frames turned by 90 or 270 degrees on the screen swap the two axes.
	 */
	private Rect crop(int frameWidth, int frameHeight) {
		int viewWidth = mPreview != null ? mPreview.getWidth() : 0, viewHeight = mPreview != null ? mPreview.getHeight() : 0;
		if (viewWidth == 0 || viewHeight == 0) {
			DisplayMetrics metrics = Application.getAppContext().getResources().getDisplayMetrics();
			viewWidth = metrics.widthPixels;
			viewHeight = metrics.heightPixels;
		}
		Rect finder = viewfinder(viewWidth, viewHeight);
		float shareX = finder.width() / (float)viewWidth, shareY = finder.height() / (float)viewHeight;
		if (mCameraManager.getVideoRotation() % 180 != 0) {
			float share = shareX;
			shareX = shareY;
			shareY = share;
		}
		int width = Math.round(frameWidth * shareX), height = Math.round(frameHeight * shareY);
		int left = (frameWidth - width) / 2, top = (frameHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	/** Dims the preview outside the viewfinder and outlines it. */
	private class ViewfinderView extends View {
		private final Paint mPaint = new Paint();

		ViewfinderView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = getWidth(), height = getHeight();
			Rect finder = viewfinder(width, height);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x99000000);
			canvas.drawRect(0, 0, width, finder.top, mPaint);
			canvas.drawRect(0, finder.bottom, width, height, mPaint);
			canvas.drawRect(0, finder.top, finder.left, finder.bottom, mPaint);
			canvas.drawRect(finder.right, finder.top, width, finder.bottom, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(Application.convertDpToPixel(2));
			mPaint.setColor(0xFF00C853);
			canvas.drawRect(finder, mPaint);
		}
	}
}
