package com.obvavia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engines' rules: format mapping, the crop (viewfinder) that chooses the barcode, disabled formats. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

	// An EAN-13 on the left half, a QR code on the right half.
	private final byte[] mFrame = new Frames().draw(BarcodeFormat.EAN_13, "4006381333931", 20, 180, 260, 120)
			.draw(BarcodeFormat.QR_CODE, "right side", 400, 140, 200, 200).bytes();

	private static IBarcodeScannerEngine engine(IBarcodeScannerEngine engine, com.obvavia.barcode.BarcodeFormat... formats) {
		engine.init();
		for (com.obvavia.barcode.BarcodeFormat format : formats)
			engine.setBarcodeSymbol(format, true);
		return engine;
	}

	private static void assertRead(String text, com.obvavia.barcode.BarcodeFormat format, BarcodeScanResult result) {
		assertEquals(text, result.getText());
		assertEquals(format, result.getBarcodeFormat());
	}

	@Test
	public void builtInEngineScansOnlyTheCropAndMapsZBarIds() {
		IBarcodeScannerEngine zbar = engine(new BarcodeScannerEngine_Zbar(), com.obvavia.barcode.BarcodeFormat.EAN_13,
				com.obvavia.barcode.BarcodeFormat.QR_CODE);
		assertRead("4006381333931", com.obvavia.barcode.BarcodeFormat.EAN_13, zbar.scanImage(mFrame, 640, 480, 0, 140, 320, 200));
		assertRead("right side", com.obvavia.barcode.BarcodeFormat.QR_CODE, zbar.scanImage(mFrame, 640, 480, 360, 100, 280, 280));
		// A crop over the empty middle finds nothing, though both barcodes are in the frame.
		assertNull(zbar.scanImage(mFrame, 640, 480, 280, 0, 120, 480));
		// A ';' in the text is kept: only the last one comes before the symbol id.
		assertRead("a;b", com.obvavia.barcode.BarcodeFormat.QR_CODE,
				zbar.scanImage(new Frames().draw(BarcodeFormat.QR_CODE, "a;b", 220, 140, 200, 200).bytes(), 640, 480, 0, 0, 640, 480));
		zbar.destroy();
	}

	@Test
	public void builtInEngineIgnoresFormatsNotEnabled() {
		IBarcodeScannerEngine zbar = engine(new BarcodeScannerEngine_Zbar(), com.obvavia.barcode.BarcodeFormat.CODE_128);
		assertNull(zbar.scanImage(mFrame, 640, 480, 0, 0, 640, 480));
		// UPC-A enables EAN-13 too (ZBar's rule), and an EAN-13 starting with 0 reads as UPC-A.
		byte[] upc = new Frames().draw(BarcodeFormat.UPC_A, "036000291452", 100, 150, 400, 150).bytes();
		IBarcodeScannerEngine upcEngine = engine(new BarcodeScannerEngine_Zbar(), com.obvavia.barcode.BarcodeFormat.UPC_A);
		assertRead("036000291452", com.obvavia.barcode.BarcodeFormat.UPC_A, upcEngine.scanImage(upc, 640, 480, 0, 0, 640, 480));
		assertRead("4006381333931", com.obvavia.barcode.BarcodeFormat.EAN_13, upcEngine.scanImage(mFrame, 640, 480, 0, 0, 320, 480));
	}

	@Test
	public void bookEanReadsAsIsbnWhenEnabled() {
		byte[] book = new Frames().draw(BarcodeFormat.EAN_13, "9780306406157", 100, 150, 400, 150).bytes();
		assertRead("9780306406157", com.obvavia.barcode.BarcodeFormat.ISBN13, engine(new BarcodeScannerEngine_Zbar(),
				com.obvavia.barcode.BarcodeFormat.ISBN13).scanImage(book, 640, 480, 0, 0, 640, 480));
		assertRead("0306406152", com.obvavia.barcode.BarcodeFormat.ISBN10, engine(new BarcodeScannerEngine_Zbar(),
				com.obvavia.barcode.BarcodeFormat.ISBN10).scanImage(book, 640, 480, 0, 0, 640, 480));
		assertRead("9780306406157", com.obvavia.barcode.BarcodeFormat.EAN_13, engine(new BarcodeScannerEngine_Zbar(),
				com.obvavia.barcode.BarcodeFormat.EAN_13).scanImage(book, 640, 480, 0, 0, 640, 480));
	}

	@Test
	public void alternativeEngineChoosesTheBarcodeByItsBoxAgainstTheCrop() {
		IBarcodeScannerEngine google = engine(new BarcodeScannerEngine_Google(), com.obvavia.barcode.BarcodeFormat.EAN_13,
				com.obvavia.barcode.BarcodeFormat.QR_CODE);
		// The QR code (2D) must lie wholly in the crop.
		assertRead("right side", com.obvavia.barcode.BarcodeFormat.QR_CODE, google.scanImage(mFrame, 640, 480, 380, 120, 250, 240));
		assertNull(google.scanImage(mFrame, 640, 480, 380, 120, 150, 240));
		// The linear code must fit across and may cross the crop's top or bottom edge.
		assertRead("4006381333931", com.obvavia.barcode.BarcodeFormat.EAN_13, google.scanImage(mFrame, 640, 480, 0, 200, 320, 40));
		assertNull(google.scanImage(mFrame, 640, 480, 100, 200, 320, 40));
		google.destroy();
	}

	@Test
	public void formatIdsRoundTripAndUnknownIdsMapToUnknown() {
		for (com.obvavia.barcode.BarcodeFormat format : com.obvavia.barcode.BarcodeFormat.values())
			assertEquals(format, com.obvavia.barcode.BarcodeFormat.fromInt(format.toInt()));
		assertEquals(com.obvavia.barcode.BarcodeFormat.UNKNOWN, com.obvavia.barcode.BarcodeFormat.fromInt(999));
	}
}
