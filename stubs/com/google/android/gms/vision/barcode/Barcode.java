/*
 * Stand-in for Google Play services vision's Barcode (see BarcodeDetector): a found barcode's format,
 * value and bounding box. The format constants are distinct bits, combined as the detector's formats.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {
	public static final int ALL_FORMATS = 0;
	public static final int CODE_128 = 1;
	public static final int CODE_39 = 1 << 1;
	public static final int CODE_93 = 1 << 2;
	public static final int CODABAR = 1 << 3;
	public static final int DATA_MATRIX = 1 << 4;
	public static final int EAN_13 = 1 << 5;
	public static final int EAN_8 = 1 << 6;
	public static final int ITF = 1 << 7;
	public static final int QR_CODE = 1 << 8;
	public static final int UPC_A = 1 << 9;
	public static final int UPC_E = 1 << 10;
	public static final int PDF417 = 1 << 11;
	public static final int AZTEC = 1 << 12;

	public int format;
	public String rawValue;
	private final Rect mBoundingBox;

	Barcode(int format, String rawValue, Rect boundingBox) {
		this.format = format;
		this.rawValue = rawValue;
		mBoundingBox = boundingBox;
	}

	public Rect getBoundingBox() {
		return mBoundingBox;
	}
}
