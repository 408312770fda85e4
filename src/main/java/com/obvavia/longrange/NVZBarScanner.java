package com.obvavia.longrange;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The ZBar scanner and image calls of the built-in engine. ZBar's native library is not available, so
 * the decoding is done with ZXing on the Y800 (luma) plane within the image's crop, and the answer is
 * given as ZBar gives it: "text;symbol id" with ZBar's symbol ids. Scanners and images are handles.
 */
public class NVZBarScanner {

	private static final int ZBAR_NONE = 0;
	private static final int ZBAR_ISBN10 = 10;
	private static final int ZBAR_EAN13 = 13;
	private static final int ZBAR_ISBN13 = 14;

	/** ZXing's formats and the ZBar symbol ids they are reported under. */
	private static final Map<com.google.zxing.BarcodeFormat, Integer> SYMBOL_IDS = new EnumMap<>(com.google.zxing.BarcodeFormat.class);
	static {
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.EAN_8, 8);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.UPC_E, 9);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.UPC_A, 12);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.EAN_13, ZBAR_EAN13);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.ITF, 25);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.RSS_14, 34);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.RSS_EXPANDED, 35);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.CODABAR, 38);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.CODE_39, 39);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.PDF_417, 57);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.QR_CODE, 64);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.CODE_93, 93);
		SYMBOL_IDS.put(com.google.zxing.BarcodeFormat.CODE_128, 128);
	}

	private static final class Image {
		int width, height, cropX, cropY, cropWidth, cropHeight;
	}

	private static final Map<Long, Object> sHandles = new HashMap<>();
	private static long sNextHandle = 1;

	private static synchronized long add(Object object) {
		sHandles.put(sNextHandle, object);
		return sNextHandle++;
	}

	private static synchronized Object get(long handle) {
		return sHandles.get(handle);
	}

	private static synchronized void remove(long handle) {
		sHandles.remove(handle);
	}

	/** A scanner with every symbology enabled, as ZBar's. */
	public static long scannerCreate() {
		Set<Integer> enabled = new HashSet<>(SYMBOL_IDS.values());
		enabled.add(ZBAR_ISBN10);
		enabled.add(ZBAR_ISBN13);
		return add(enabled);
	}

	public static void scannerDestroy(long scanner) {
		remove(scanner);
	}

	/** Symbol id 0 (ZBAR_NONE) applies to every symbology. */
	@SuppressWarnings("unchecked")
	public static void scannerEnableSymbol(long scanner, int symbol, boolean enable) {
		Set<Integer> enabled = (Set<Integer>)get(scanner);
		if (symbol == ZBAR_NONE) {
			enabled.clear();
			if (enable) {
				enabled.addAll(SYMBOL_IDS.values());
				enabled.add(ZBAR_ISBN10);
				enabled.add(ZBAR_ISBN13);
			}
		} else if (enable) {
			enabled.add(symbol);
		} else {
			enabled.remove(symbol);
		}
	}

	public static long imageCreateY800Image() {
		return add(new Image());
	}

	public static void imageDestroy(long image) {
		remove(image);
	}

	public static void imageSetSize(long image, int width, int height) {
		Image img = (Image)get(image);
		img.width = width;
		img.height = height;
	}

	public static void imageSetCrop(long image, int x, int y, int width, int height) {
		Image img = (Image)get(image);
		img.cropX = x;
		img.cropY = y;
		img.cropWidth = width;
		img.cropHeight = height;
	}

	/** Scans the crop of the luma plane in data; "text;symbol id" of the first symbol found, or null. */
	@SuppressWarnings("unchecked")
	public static String scannerScanY800Image(long scanner, long image, byte[] data) {
		Set<Integer> enabled = (Set<Integer>)get(scanner);
		Image img = (Image)get(image);
		// The crop is clipped to the image, as ZBar does.
		int x = Math.max(0, img.cropX), y = Math.max(0, img.cropY);
		int w = Math.min(img.cropWidth, img.width - x), h = Math.min(img.cropHeight, img.height - y);
		if (w <= 0 || h <= 0)
			return null;

		Set<com.google.zxing.BarcodeFormat> formats = EnumSet.noneOf(com.google.zxing.BarcodeFormat.class);
		for (Map.Entry<com.google.zxing.BarcodeFormat, Integer> entry : SYMBOL_IDS.entrySet()) {
			if (enabled.contains(entry.getValue()) || entry.getValue() == ZBAR_EAN13
					&& (enabled.contains(ZBAR_ISBN10) || enabled.contains(ZBAR_ISBN13)))
				formats.add(entry.getKey());
		}
		if (formats.isEmpty())
			return null;
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

		Result result;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, img.width, img.height, x, y, w, h, false);
		try {
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
		} catch (ReaderException e) {
			// ZBar scans the columns too: a barcode that runs down the crop is read turned a quarter.
			try {
				result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(turned(source.getMatrix(), w, h))), hints);
			} catch (ReaderException notFound) {
				return null;
			}
		}

		String text = result.getText();
		int symbol = SYMBOL_IDS.get(result.getBarcodeFormat());
		// Bookland EAN-13 (978/979) is reported as ISBN when that is enabled, as ZBar does.
		if (symbol == ZBAR_EAN13 && (text.startsWith("978") || text.startsWith("979"))) {
			if (enabled.contains(ZBAR_ISBN13)) {
				symbol = ZBAR_ISBN13;
			} else if (enabled.contains(ZBAR_ISBN10) && text.startsWith("978")) {
				symbol = ZBAR_ISBN10;
				text = isbn10(text.substring(3, 12));
			}
		}
		if (!enabled.contains(symbol))
			return null;
		return text + ";" + symbol;
	}

	/** The w x h luma turned a quarter counterclockwise, as an h x w source: (x, y) goes to (y, w - 1 - x). */
	private static PlanarYUVLuminanceSource turned(byte[] luma, int w, int h) {
		byte[] turned = new byte[luma.length];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				turned[(w - 1 - x) * h + y] = luma[y * w + x];
		return new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false);
	}

	/** The ISBN-10 of nine digits: the digits and their mod-11 check digit ('X' for 10). */
	private static String isbn10(String digits) {
		int sum = 0;
		for (int i = 0; i < 9; i++)
			sum += (10 - i) * (digits.charAt(i) - '0');
		int check = (11 - sum % 11) % 11;
		return digits + (check == 10 ? "X" : String.valueOf(check));
	}
}
