/*
 * Stand-in for the third-party face engine that facerecognition.FaceRecognition3rdParty wraps (a
 * vendor library, not served). It works on the luma plane (the first width*height bytes: a grey
 * image, or the Y plane of a camera frame): the face is the largest connected region that stands
 * out from the background (the median of the border pixels) and is shaped like a face; its
 * features are the region's mean brightness on a grid, relative to the region's own mean, so they
 * do not change when the face moves in the image. The accuracy level makes the grid finer.
 */
package com.obvavia.facerecognition.engine;

import java.util.Arrays;

public final class FaceEngine {

	/** A pixel belongs to a region when it differs from the background by more than this. */
	private static final int CONTRAST = 32;

	public static final class Face {
		/** right and bottom exclusive */
		public final int left, top, right, bottom;
		/** 0 (unusable) to 100 */
		public final int quality;
		public final byte[] features;

		Face(int left, int top, int right, int bottom, int quality, byte[] features) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.quality = quality;
			this.features = features;
		}
	}

	/** The one face of the image, or null when it has none. roll is not needed by this engine. */
	public Face detectSingleFace(byte[] pixels, int width, int height, int roll, int accuracyLevel) {
		int count = width * height;
		if (width < 3 || height < 3 || pixels == null || pixels.length < count)
			return null;
		int background = borderMedian(pixels, width, height);
		boolean[] seen = new boolean[count];
		int[] queue = new int[count];
		int best = 0, left = 0, top = 0, right = 0, bottom = 0;
		for (int start = 0; start < count; start++) {
			if (seen[start] || !stands(pixels[start], background))
				continue;
			// flood fill of the region holding start
			int size = 0, l = width, t = height, r = -1, b = -1;
			queue[size++] = start;
			seen[start] = true;
			for (int i = 0; i < size; i++) {
				int p = queue[i], x = p % width, y = p / width;
				l = Math.min(l, x); t = Math.min(t, y); r = Math.max(r, x); b = Math.max(b, y);
				int[] next = { x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1 };
				for (int n : next) {
					if (n >= 0 && !seen[n] && stands(pixels[n], background)) {
						seen[n] = true;
						queue[size++] = n;
					}
				}
			}
			if (size > best) {
				best = size; left = l; top = t; right = r + 1; bottom = b + 1;
			}
		}
		int w = right - left, h = bottom - top;
		// too small, not upright-oval shaped, or not filled enough to be a face
		if (best * 50 < count || w > 2 * h || h > 2 * w || best * 2 < w * h)
			return null;
		boolean cut = left == 0 || top == 0 || right == width || bottom == height;
		int quality = cut ? 0 : Math.min(100, 200 * h / height);
		return new Face(left, top, right, bottom, quality, features(pixels, width, left, top, w, h, 8 * (1 + Math.max(0, Math.min(3, accuracyLevel)))));
	}

	private static boolean stands(byte pixel, int background) {
		return Math.abs((pixel & 0xFF) - background) > CONTRAST;
	}

	private static int borderMedian(byte[] pixels, int width, int height) {
		int[] border = new int[2 * width + 2 * height - 4];
		int n = 0;
		for (int x = 0; x < width; x++) {
			border[n++] = pixels[x] & 0xFF;
			border[n++] = pixels[(height - 1) * width + x] & 0xFF;
		}
		for (int y = 1; y < height - 1; y++) {
			border[n++] = pixels[y * width] & 0xFF;
			border[n++] = pixels[y * width + width - 1] & 0xFF;
		}
		Arrays.sort(border);
		return border[n / 2];
	}

	/** side x side cells over the region: each cell's mean less the region's mean, clamped to a byte. */
	private static byte[] features(byte[] pixels, int width, int left, int top, int w, int h, int side) {
		long[] sums = new long[side * side];
		int[] counts = new int[side * side];
		long total = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int value = pixels[(top + y) * width + left + x] & 0xFF;
				int cell = (y * side / h) * side + x * side / w;
				sums[cell] += value;
				counts[cell]++;
				total += value;
			}
		}
		int mean = (int)(total / ((long)w * h));
		byte[] features = new byte[side * side];
		for (int i = 0; i < features.length; i++) {
			int cellMean = counts[i] == 0 ? mean : (int)(sums[i] / counts[i]);
			features[i] = (byte)Math.max(-128, Math.min(127, cellMean - mean));
		}
		return features;
	}
}
