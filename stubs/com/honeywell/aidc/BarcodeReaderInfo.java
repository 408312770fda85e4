/*
 * Stand-in for the Honeywell scanner SDK (com.honeywell.aidc), which drives the scan engine of a Honeywell
 * device. One device with one scan engine is attached; only one reader may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeReader.pullTrigger, the one input method added here.
 */
package com.honeywell.aidc;

/** The description of the device's scan engine. */
public final class BarcodeReaderInfo {
	static final String NAME = "dcs.scanner.imager";

	BarcodeReaderInfo() {
	}

	public String getName() {
		return NAME;
	}

	public String getFriendlyName() {
		return "Internal imager";
	}

	public String getControlLogicVersion() {
		return "1.0";
	}

	public String getFastDecodeVersion() {
		return "1.0";
	}

	public String getFullDecodeVersion() {
		return "1.0";
	}

	public String getScannerId() {
		return "imager-0";
	}

	public String getScannerVersionNumber() {
		return "1.0";
	}

	public int getFrameWidth() {
		return 832;
	}

	public int getFrameHeight() {
		return 640;
	}
}
