/*
 * Stand-in for the DENSO BHT scanner SDK (com.densowave.bhtsdk.barcode), which drives the scan engine of a
 * BHT device. One device with one scanner is attached; only one client may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeScanner.pullTrigger, the one input method added here.
 */
package com.densowave.bhtsdk.barcode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class BarcodeManager {

	public interface BarcodeManagerListener {
		void onBarcodeManagerCreated(BarcodeManager manager);
	}

	private BarcodeScanner mScanner;

	private BarcodeManager() {
	}

	/** Connects to the device's scanner service; the manager reaches the listener on the main thread. */
	public static void create(Context context, final BarcodeManagerListener listener) throws BarcodeException {
		if (context == null)
			throw new BarcodeException("No context", 1);
		new Handler(Looper.getMainLooper()).post(() -> listener.onBarcodeManagerCreated(new BarcodeManager()));
	}

	public List<BarcodeScanner> getBarcodeScanners() throws BarcodeException {
		if (mScanner == null)
			mScanner = new BarcodeScanner();
		return Collections.singletonList(mScanner);
	}

	public void destroy() {
		if (mScanner != null)
			mScanner.release();
		mScanner = null;
	}
}
