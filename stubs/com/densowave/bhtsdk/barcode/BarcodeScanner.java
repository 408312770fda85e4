/*
 * Stand-in for the DENSO BHT scanner SDK (com.densowave.bhtsdk.barcode), which drives the scan engine of a
 * BHT device. One device with one scanner is attached; only one client may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeScanner.pullTrigger, the one input method added here.
 */
package com.densowave.bhtsdk.barcode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeScanner {

	public interface BarcodeDataListener {
		void onBarcodeDataReceived(BarcodeDataReceivedEvent event);
	}

	public static class Info {
		public enum Type {
			INTERNAL_IMAGER
		}

		public Type getType() {
			return Type.INTERNAL_IMAGER;
		}

		public String getVersion() {
			return "1.0";
		}
	}

	/** The client that holds the device's scanner, or null. */
	private static BarcodeScanner sClaimedBy;

	private final List<BarcodeDataListener> mListeners = new ArrayList<>();
	private BarcodeScannerSettings mSettings = new BarcodeScannerSettings();

	BarcodeScanner() {
	}

	/**
	 * A person pulls the device's trigger with a barcode holding data in front of the scanner; the client
	 * that claimed it gets the read. aimSymbology is the barcode's AIM identifier (e.g. "]E0").
	 */
	public static void pullTrigger(String data, String aimSymbology) {
		BarcodeScanner scanner = sClaimedBy;
		if (scanner == null || data == null)
			return;
		BarcodeDataReceivedEvent.BarcodeData read = new BarcodeDataReceivedEvent.BarcodeData(data,
				data.getBytes(StandardCharsets.UTF_8), aimSymbology);
		BarcodeDataReceivedEvent event = new BarcodeDataReceivedEvent(Collections.singletonList(read));
		for (BarcodeDataListener listener : new ArrayList<>(scanner.mListeners))
			listener.onBarcodeDataReceived(event);
	}

	public void claim() throws BarcodeException {
		synchronized (BarcodeScanner.class) {
			if (sClaimedBy != null && sClaimedBy != this)
				throw new BarcodeException("The scanner is claimed by another application", 2);
			sClaimedBy = this;
		}
	}

	void release() {
		synchronized (BarcodeScanner.class) {
			if (sClaimedBy == this)
				sClaimedBy = null;
		}
	}

	public void close() throws BarcodeException {
		release();
	}

	public void destroy() throws BarcodeException {
		release();
		mListeners.clear();
	}

	/** The software trigger; needs the scanner claimed. */
	public void pressSoftwareTrigger(boolean on) throws BarcodeException {
		if (sClaimedBy != this)
			throw new BarcodeException("The scanner is not claimed", 3);
	}

	public void addDataListener(BarcodeDataListener listener) throws BarcodeException {
		mListeners.add(listener);
	}

	public void removeDataListener(BarcodeDataListener listener) throws BarcodeException {
		mListeners.remove(listener);
	}

	public BarcodeScannerSettings getSettings() throws BarcodeException {
		return mSettings;
	}

	public void setSettings(BarcodeScannerSettings settings) throws BarcodeException {
		mSettings = settings;
	}

	public Info getInfo() {
		return new Info();
	}

	public String getUniqueId() {
		return "bht-scanner-0";
	}

	public int getPowerOffDelayTime() throws BarcodeException {
		return 0;
	}
}
