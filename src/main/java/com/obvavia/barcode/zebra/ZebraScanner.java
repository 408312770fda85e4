/*
 * Turns broadcasts from a Zebra device's DataWedge service into reads for the BarcodeScanner
 * listener. initAsync registers this receiver for ACTION_SCAN and has to come first, or no read
 * arrives; startScan and stopScan only send soft-trigger broadcasts. mRegistered links
 * registration, startScan's result and destroy. In single-scan mode the first read ends the scan
 * and shuts the scanner down.
 */
package com.obvavia.barcode.zebra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obvavia.Application;
import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;

/**
 * A Zebra device's scanner, driven through its DataWedge service: reads arrive as broadcast intents of
 * ACTION_SCAN (DataWedge's intent output), the software trigger is a broadcast to DataWedge.
 */
public class ZebraScanner extends BroadcastReceiver implements BarcodeScanner {
	/**
	 * The only action this receiver is registered for; broadcasts with any other action never
	 * reach onReceive.
	 */
	public static final String ACTION_SCAN = "com.obvavia.longrange.ZEBRA_SCAN";
	public static final String EXTRA_DATA = "com.symbol.datawedge.data_string";
	private static final String DATAWEDGE_ACTION = "com.symbol.datawedge.api.ACTION";
	private static final String EXTRA_SOFT_SCAN_TRIGGER = "com.symbol.datawedge.api.SOFT_SCAN_TRIGGER";

	private Listener mListener;
	private boolean mMultipleScan;
	private boolean mRegistered;

	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void initAsync(BarcodeScannerInitListener listener) {
		logPrint("initAsync");
		IntentFilter filter = new IntentFilter(ACTION_SCAN);
		Context context = Application.getAppContext();
		// From API 33 the export flag is given so that broadcasts sent by another app, such as
		// DataWedge, reach this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(this, filter);
		mRegistered = true;
		if (listener != null)
			listener.onFinished(true, "");
	}

	@Override
	public void destroy() {
		logPrint("destroy");
		// Skips unregistering when initAsync never ran or destroy already did, since unregistering
		// an unknown receiver throws.
		if (mRegistered) {
			Application.getAppContext().unregisterReceiver(this);
			mRegistered = false;
		}
		// onShutdown is sent even when the receiver was never registered.
		if (mListener != null)
			mListener.onShutdown(this);
	}

	@Override
	public boolean startScan() {
		logPrint("startScan");
		softTrigger("START_SCANNING");
		// True only once initAsync has registered the receiver; the trigger broadcast is sent
		// either way.
		return mRegistered;
	}

	@Override
	public void stopScan() {
		logPrint("stopScan");
		softTrigger("STOP_SCANNING");
		// onFinished follows every stop, including the one after a single read.
		if (mListener != null)
			mListener.onFinished(this);
	}

	private void softTrigger(String state) {
		Application.getAppContext().sendBroadcast(new Intent(DATAWEDGE_ACTION).putExtra(EXTRA_SOFT_SCAN_TRIGGER, state));
	}

	@Override
	public void setDecodeFormats(BarcodeFormat... formats) {
		// The decoders are chosen in the device's DataWedge profile.
	}

	@Override
	public void setMultipleScan(boolean multipleScan) {
		mMultipleScan = multipleScan;
	}

	/** A read: it goes to the listener; in single-scan mode the scan then stops and the scanner shuts down. */
	@Override
	public void onReceive(Context context, Intent intent) {
		String data = intent.getStringExtra(EXTRA_DATA);
		logPrint("read: " + data);
		// Broadcasts without the data string, or arriving with no listener set, are dropped.
		if (data == null || mListener == null)
			return;
		// The broadcast carries only the text, so the format is UNKNOWN and the AIM symbology is
		// null.
		mListener.onRead(this, new BarcodeScanResult(data, null, BarcodeFormat.UNKNOWN), "ZEBRA");
		if (!mMultipleScan) {
			// The listener then gets onRead, onFinished and onShutdown in that order; the receiver
			// stays registered until destroy.
			stopScan();
			mListener.onShutdown(this);
		}
	}

	private void logPrint(String line) {
		Application.trace("Zebra - " + line);
	}
}
