/*
 * Stand-in for Google Play services vision's BarcodeDetector, whose detector runs inside Google Play
 * services, which these machines lack. It decodes the frame's luma plane with ZXing (served) and reports
 * every barcode found, of the formats asked for, with its bounding box in frame pixels.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class BarcodeDetector {

	private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);
	static {
		FORMATS.put(BarcodeFormat.CODE_128, Barcode.CODE_128);
		FORMATS.put(BarcodeFormat.CODE_39, Barcode.CODE_39);
		FORMATS.put(BarcodeFormat.CODE_93, Barcode.CODE_93);
		FORMATS.put(BarcodeFormat.CODABAR, Barcode.CODABAR);
		FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.DATA_MATRIX);
		FORMATS.put(BarcodeFormat.EAN_13, Barcode.EAN_13);
		FORMATS.put(BarcodeFormat.EAN_8, Barcode.EAN_8);
		FORMATS.put(BarcodeFormat.ITF, Barcode.ITF);
		FORMATS.put(BarcodeFormat.QR_CODE, Barcode.QR_CODE);
		FORMATS.put(BarcodeFormat.UPC_A, Barcode.UPC_A);
		FORMATS.put(BarcodeFormat.UPC_E, Barcode.UPC_E);
		FORMATS.put(BarcodeFormat.PDF_417, Barcode.PDF417);
		FORMATS.put(BarcodeFormat.AZTEC, Barcode.AZTEC);
	}

	private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);
	private boolean mReleased;

	private BarcodeDetector(int formats) {
		Set<BarcodeFormat> possible = EnumSet.noneOf(BarcodeFormat.class);
		for (Map.Entry<BarcodeFormat, Integer> entry : FORMATS.entrySet()) {
			if (formats == Barcode.ALL_FORMATS || (formats & entry.getValue()) != 0)
				possible.add(entry.getKey());
		}
		mHints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
		mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	public SparseArray<Barcode> detect(Frame frame) {
		SparseArray<Barcode> found = new SparseArray<>();
		if (mReleased)
			return found;
		ByteBuffer buffer = frame.getGrayscaleImageData().duplicate();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		int width = frame.getWidth(), height = frame.getHeight();
		Result[] results;
		int turnedWidth = 0;
		try {
			// Unlike the library, which finds barcodes at any angle in one pass, this stub decodes
			// the frame upright first and turns it only when nothing is found, so a frame holding
			// both upright and sideways barcodes reports only the upright ones.
			results = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
		} catch (NotFoundException e) {
			// Barcodes that run down the frame are looked for in the frame turned a quarter counterclockwise.
			byte[] turned = new byte[width * height];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					turned[(width - 1 - x) * height + y] = data[y * width + x];
			try {
				results = decode(new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false));
				turnedWidth = width;
			} catch (NotFoundException notFound) {
				return found;
			}
		}
		for (Result result : results) {
			Integer format = FORMATS.get(result.getBarcodeFormat());
			if (format != null)
				found.append(found.size(), new Barcode(format, result.getText(), bounds(result.getResultPoints(), turnedWidth)));
		}
		return found;
	}

	private Result[] decode(PlanarYUVLuminanceSource source) throws NotFoundException {
		return new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), mHints);
	}

	/** The box of the points in frame pixels; points found in the turned frame (turnedWidth > 0) are turned back. */
	private static Rect bounds(ResultPoint[] points, int turnedWidth) {
		Rect box = null;
		for (ResultPoint point : points) {
			if (point == null)
				continue;
			int x = Math.round(point.getX()), y = Math.round(point.getY());
			if (turnedWidth > 0) {
				int turnedX = x;
				x = turnedWidth - 1 - y;
				y = turnedX;
			}
			if (box == null)
				box = new Rect(x, y, x, y);
			else
				box.union(x, y);
		}
		return box != null ? box : new Rect();
	}

	public void release() {
		mReleased = true;
	}

	public static class Builder {
		private int mFormats = Barcode.ALL_FORMATS;

		/**
		 * This stub ignores the context; the library's builder uses it to reach the detector in
		 * Google Play services.
		 */
		public Builder(Context context) {
		}

		public Builder setBarcodeFormats(int formats) {
			mFormats = formats;
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector(mFormats);
		}
	}
}
