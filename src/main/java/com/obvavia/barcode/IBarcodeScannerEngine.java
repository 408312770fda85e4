package com.obvavia.barcode;

/** Decodes camera preview frames (NV21) within a crop rectangle. */
public interface IBarcodeScannerEngine {
	void init();

	void destroy();

	void setBarcodeSymbol(BarcodeFormat format, boolean enable);

	/** The barcode found in the crop of the frame, or null. */
	BarcodeScanResult scanImage(byte[] yuvNV21Bytes, int previewWidth, int previewHeight, int cropX, int cropY,
			int cropWidth, int cropHeight);
}
