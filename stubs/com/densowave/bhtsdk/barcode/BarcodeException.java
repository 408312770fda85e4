/*
 * Stand-in for the DENSO BHT scanner SDK (com.densowave.bhtsdk.barcode), which drives the scan engine of a
 * BHT device. One device with one scanner is attached; only one client may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeScanner.pullTrigger, the one input method added here.
 */
package com.densowave.bhtsdk.barcode;

public class BarcodeException extends Exception {
	private final int mErrorCode;

	BarcodeException(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
