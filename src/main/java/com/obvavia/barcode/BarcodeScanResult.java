package com.obvavia.barcode;

/** One read barcode: its text, the AIM symbology identifier the reader gave (or null), its format and when it was read. */
public class BarcodeScanResult {
	private final String mText;
	private final String mAimSymbology;
	private final BarcodeFormat mFormat;
	private final long mTimestampMs;

	public BarcodeScanResult(String text, String aimSymbology, BarcodeFormat format) {
		this(text, aimSymbology, format, System.currentTimeMillis());
	}

	public BarcodeScanResult(String text, String aimSymbology, BarcodeFormat format, long timestampMs) {
		mText = text;
		mAimSymbology = aimSymbology;
		mFormat = format;
		mTimestampMs = timestampMs;
	}

	public String getText() {
		return mText;
	}

	public String getAimSymbology() {
		return mAimSymbology;
	}

	public BarcodeFormat getBarcodeFormat() {
		return mFormat;
	}

	public long getTimestamp() {
		return mTimestampMs;
	}
}
