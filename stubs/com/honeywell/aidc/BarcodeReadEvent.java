/*
 * Stand-in for the Honeywell scanner SDK (com.honeywell.aidc), which drives the scan engine of a Honeywell
 * device. One device with one scan engine is attached; only one reader may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeReader.pullTrigger, the one input method added here.
 */
package com.honeywell.aidc;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class BarcodeReadEvent {
	private final String mData;
	private final String mAimId;
	private final String mTimestamp = String.valueOf(System.currentTimeMillis());

	BarcodeReadEvent(String data, String aimId) {
		mData = data;
		mAimId = aimId;
	}

	public String getBarcodeData() {
		return mData;
	}

	public Charset getCharset() {
		return StandardCharsets.UTF_8;
	}

	/** The AIM identifier's code character (e.g. 'E' of "]E0"). */
	public String getCodeId() {
		return mAimId != null && mAimId.length() > 1 ? mAimId.substring(1, 2) : "";
	}

	public String getAimId() {
		return mAimId;
	}

	public String getTimestamp() {
		return mTimestamp;
	}
}
