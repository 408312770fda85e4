package com.obvavia.longrange;

import android.graphics.Bitmap;

import com.obvavia.drawing.Size;

import java.nio.ByteBuffer;

/**
 * The size an image is to be scaled to: a width and a height, each a Length. With both set the
 * image takes exactly that size; with one set the other follows the image's aspect ratio; with
 * neither set (isZero) the image keeps its size.
 */
public class ImageScalingInfo {

	private final Length mWidth;
	private final Length mHeight;

	public ImageScalingInfo(Length width, Length height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Reads the runtime's scaling info: four 32-bit ints in the buffer's byte order, from its position:
	 * width value, width unit, height value, height unit (unit 0 = pixels, 1 = percent of the
	 * image's own width or height; a value of 0 leaves that side unset).
	 */
	public static ImageScalingInfo fromByteBuffer(ByteBuffer buffer) {
		Length width = new Length(buffer.getInt(), buffer.getInt());
		Length height = new Length(buffer.getInt(), buffer.getInt());
		return new ImageScalingInfo(width, height);
	}

	public boolean isZero() {
		return mWidth.isZero() && mHeight.isZero();
	}

	/** The size that an image of width x height is scaled to. */
	public Size resolve(int width, int height) {
		if (isZero())
			return new Size(width, height);
		int w = mWidth.isZero() ? 0 : mWidth.resolve(width);
		int h = mHeight.isZero() ? 0 : mHeight.resolve(height);
		if (mWidth.isZero())
			w = width == 0 || height == 0 ? 0 : Math.round((float)width * h / height);
		else if (mHeight.isZero())
			h = width == 0 || height == 0 ? 0 : Math.round((float)height * w / width);
		return new Size(w, h);
	}

	/** A new bitmap scaled to the resolved size (a copy when the size stays). */
	public Bitmap scaleBitmap(Bitmap bitmap) {
		Size size = resolve(bitmap.getWidth(), bitmap.getHeight());
		if (size.hasZeroArea() || (size.getWidth() == bitmap.getWidth() && size.getHeight() == bitmap.getHeight()))
			return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
		return Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);
	}
}
