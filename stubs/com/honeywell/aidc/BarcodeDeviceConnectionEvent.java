/*
 * Stand-in for the Honeywell scanner SDK (com.honeywell.aidc), which drives the scan engine of a Honeywell
 * device. One device with one scan engine is attached; only one reader may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeReader.pullTrigger, the one input method added here.
 */
package com.honeywell.aidc;

/** A scanner was connected (1) or disconnected (0). The attached device stays connected. */
public final class BarcodeDeviceConnectionEvent {
	private final int mStatus;

	BarcodeDeviceConnectionEvent(int status) {
		mStatus = status;
	}

	public int getConnectionStatus() {
		return mStatus;
	}
}
