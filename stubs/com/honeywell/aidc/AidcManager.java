/*
 * Stand-in for the Honeywell scanner SDK (com.honeywell.aidc), which drives the scan engine of a Honeywell
 * device. One device with one scan engine is attached; only one reader may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeReader.pullTrigger, the one input method added here.
 */
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AidcManager {

	public interface CreatedCallback {
		void onCreated(AidcManager manager);
	}

	public interface BarcodeDeviceListener {
		void onBarcodeDeviceConnectionEvent(BarcodeDeviceConnectionEvent event);
	}

	private final List<BarcodeDeviceListener> mDeviceListeners = new ArrayList<>();
	private final List<BarcodeReader> mReaders = new ArrayList<>();

	private AidcManager() {
	}

	/** Connects to the device's scanning service; the manager reaches the callback on the main thread. */
	public static void create(Context context, final CreatedCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onCreated(new AidcManager()));
	}

	public void addBarcodeDeviceListener(BarcodeDeviceListener listener) {
		mDeviceListeners.add(listener);
	}

	public List<BarcodeReaderInfo> listConnectedBarcodeDevices() {
		return Collections.singletonList(new BarcodeReaderInfo());
	}

	public BarcodeReader createBarcodeReader(String name) {
		if (!BarcodeReaderInfo.NAME.equals(name))
			throw new IllegalArgumentException("No scanner named " + name);
		BarcodeReader reader = new BarcodeReader();
		mReaders.add(reader);
		return reader;
	}

	/** Closes the readers made by this manager and ends the connection. */
	public void close() {
		for (BarcodeReader reader : mReaders)
			reader.close();
		mReaders.clear();
		mDeviceListeners.clear();
	}
}
