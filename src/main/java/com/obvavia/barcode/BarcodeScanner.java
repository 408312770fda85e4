package com.obvavia.barcode;

/**
 * A source of barcode reads (camera, external device, NFC, typing). initAsync prepares it, startScan
 * and stopScan run one scan session; reads, the end of a session and the scanner's shutdown reach the
 * listener.
 */
public interface BarcodeScanner {

	interface BarcodeScannerInitListener {
		void onFinished(boolean success, String errorMessage);
	}

	interface Listener {
		/** A barcode was read; source names the kind of reader ("NFC", "MANUAL", "BHT" ...). */
		void onRead(BarcodeScanner scanner, BarcodeScanResult result, String source);

		void onFinished(BarcodeScanner scanner);

		void onShutdown(BarcodeScanner scanner);
	}

	void initAsync(BarcodeScannerInitListener listener);

	void destroy();

	void setListener(Listener listener);

	void setDecodeFormats(BarcodeFormat... formats);

	void setMultipleScan(boolean multipleScan);

	boolean startScan();

	void stopScan();
}
