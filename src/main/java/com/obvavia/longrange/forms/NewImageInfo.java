package com.obvavia.longrange.forms;

import android.graphics.Bitmap;

import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.Length;

import java.nio.ByteBuffer;

/**
 * How a new picture is stored: its format, the scaling applied to it, and whether a thumbnail is
 * made and at which scaling.
 */
public class NewImageInfo {

	private final Bitmap.CompressFormat mImageFormat;
	private final ImageScalingInfo mImageScaling;
	private final boolean mCreateThumbnail;
	private final ImageScalingInfo mThumbnailScaling;

	private NewImageInfo(Bitmap.CompressFormat format, ImageScalingInfo imageScaling, boolean createThumbnail,
			ImageScalingInfo thumbnailScaling) {
		mImageFormat = format;
		mImageScaling = imageScaling;
		mCreateThumbnail = createThumbnail;
		mThumbnailScaling = thumbnailScaling;
	}

	/**
	 * Reads the runtime's buffer, 32-bit ints in its byte order: image format (0 JPEG, 1 PNG), create
	 * thumbnail (0 or 1), the image scaling and the thumbnail scaling (each as
	 * ImageScalingInfo.fromByteBuffer reads it).
	 */
	public static NewImageInfo fromByteBuffer(ByteBuffer buffer) {
		Bitmap.CompressFormat format = buffer.getInt() == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		boolean createThumbnail = buffer.getInt() != 0;
		ImageScalingInfo imageScaling = ImageScalingInfo.fromByteBuffer(buffer);
		return new NewImageInfo(format, imageScaling, createThumbnail, ImageScalingInfo.fromByteBuffer(buffer));
	}

	/** A new image of that format scaled by that rule, with no thumbnail. */
	public static NewImageInfo fromImageScalingInfoAndFmt(ImageScalingInfo scaling, Bitmap.CompressFormat format) {
		ImageScalingInfo none = new ImageScalingInfo(new Length(0, 0), new Length(0, 0));
		return new NewImageInfo(format, scaling != null ? scaling : none, false, none);
	}

	public Bitmap.CompressFormat getImageFormat() {
		return mImageFormat;
	}

	public ImageScalingInfo getImageScaling() {
		return mImageScaling;
	}

	public boolean getCreateThumbnail() {
		return mCreateThumbnail;
	}

	public ImageScalingInfo getThumbnailScaling() {
		return mThumbnailScaling;
	}
}
