/*
 * Stand-in for the DENSO BHT scanner SDK (com.densowave.bhtsdk.barcode), which drives the scan engine of a
 * BHT device. One device with one scanner is attached; only one client may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeScanner.pullTrigger, the one input method added here.
 */
package com.densowave.bhtsdk.barcode;

/** The scanner's settings: which symbologies it decodes (all off until enabled). */
public class BarcodeScannerSettings {

	public static class Sym {
		public boolean enabled;
	}

	public static class Symbologies {
		public Sym codabar = new Sym();
		public Sym code128 = new Sym();
		public Sym code39 = new Sym();
		public Sym code93 = new Sym();
		public Sym dataMatrix = new Sym();
		public Sym ean13UpcA = new Sym();
		public Sym ean8 = new Sym();
		public Sym gs1Composite = new Sym();
		public Sym gs1DataBar = new Sym();
		public Sym gs1DataBarExpanded = new Sym();
		public Sym gs1DataBarLimited = new Sym();
		public Sym iqrCode = new Sym();
		public Sym itf = new Sym();
		public Sym maxiCode = new Sym();
		public Sym microPdf417 = new Sym();
		public Sym microQr = new Sym();
		public Sym msi = new Sym();
		public Sym pdf417 = new Sym();
		public Sym qrCode = new Sym();
		public Sym sqrc = new Sym();
		public Sym stf = new Sym();
		public Sym upcE = new Sym();
	}

	public static class Decode {
		public Symbologies symbologies = new Symbologies();
	}

	public Decode decode = new Decode();
}
