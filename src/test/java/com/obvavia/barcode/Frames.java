package com.obvavia.barcode;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

/** Camera preview frames (NV21) showing barcodes drawn by ZXing's encoder on white. */
public final class Frames {
	public static final int WIDTH = 640, HEIGHT = 480;

	private final byte[] mData = new byte[WIDTH * HEIGHT * 3 / 2];

	public Frames() {
		Arrays.fill(mData, 0, WIDTH * HEIGHT, (byte)255);
		Arrays.fill(mData, WIDTH * HEIGHT, mData.length, (byte)128);
	}

	/** Draws the barcode of text with its top left corner at (x, y), width by height pixels. */
	public Frames draw(com.google.zxing.BarcodeFormat format, String text, int x, int y, int width, int height) {
		try {
			BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
			for (int row = 0; row < matrix.getHeight(); row++)
				for (int col = 0; col < matrix.getWidth(); col++)
					if (matrix.get(col, row))
						mData[(y + row) * WIDTH + x + col] = 0;
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	public byte[] bytes() {
		return mData;
	}
}
