/*
 * Stand-in for Google Play services vision's Frame (com.google.android.gms.vision), whose detectors run
 * inside Google Play services, which these machines lack. Holds an image's data as the callers give it.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
	private ByteBuffer mData;
	private int mWidth, mHeight;

	/** The image data (NV21 and the like: the luma plane comes first). */
	public ByteBuffer getGrayscaleImageData() {
		return mData;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public static class Builder {
		private final Frame mFrame = new Frame();

		public Builder setImageData(ByteBuffer data, int width, int height, int format) {
			mFrame.mData = data;
			mFrame.mWidth = width;
			mFrame.mHeight = height;
			return this;
		}

		public Frame build() {
			return mFrame;
		}
	}
}
