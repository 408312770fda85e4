/*
 * Stand-in for the DENSO BHT scanner SDK (com.densowave.bhtsdk.barcode), which drives the scan engine of a
 * BHT device. One device with one scanner is attached; only one client may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeScanner.pullTrigger, the one input method added here.
 */
package com.densowave.bhtsdk.barcode;

import java.util.List;

public class BarcodeDataReceivedEvent {

	public static class BarcodeData {
		private final String mData;
		private final byte[] mRawData;
		private final String mSymbologyAim;

		BarcodeData(String data, byte[] rawData, String symbologyAim) {
			mData = data;
			mRawData = rawData;
			mSymbologyAim = symbologyAim;
		}

		public String getData() {
			return mData;
		}

		public byte[] getRawData() {
			return mRawData;
		}

		public String getCharset() {
			return "UTF-8";
		}

		public String getSymbologyAim() {
			return mSymbologyAim;
		}

		/** The device's own symbology letter: here the AIM code character. */
		public String getSymbologyDenso() {
			return mSymbologyAim != null && mSymbologyAim.length() > 1 ? mSymbologyAim.substring(1, 2) : "";
		}
	}

	private final List<BarcodeData> mData;

	BarcodeDataReceivedEvent(List<BarcodeData> data) {
		mData = data;
	}

	public List<BarcodeData> getBarcodeData() {
		return mData;
	}
}
