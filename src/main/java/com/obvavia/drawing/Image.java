package com.obvavia.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obvavia.Application;
import com.obvavia.Log;
import com.obvavia.ReferenceCountedObject;

import java.io.IOException;

/** A reference-counted bitmap; the bitmap is recycled when the last reference is released. */
public class Image extends ReferenceCountedObject<Bitmap> {

	public Image(Bitmap bitmap) {
		super(bitmap);
	}

	public Bitmap getBitmap() {
		return getObject();
	}

	public Drawable getDrawable() {
		return new BitmapDrawable(Application.getAppContext().getResources(), getBitmap());
	}

	@Override
	protected void disposeObject(Bitmap bitmap) {
		if (bitmap != null)
			bitmap.recycle();
	}

	/** Rewrites the image file as a JPEG, turned by angle degrees and scaled to width x height. */
	public static boolean convertToJpgFile(String path, int angle, int width, int height) {
		return convertFile(path, angle, width, height, Bitmap.CompressFormat.JPEG);
	}

	/** Rewrites the image file as a PNG, turned by angle degrees and scaled to width x height. */
	public static boolean convertToPngFile(String path, int angle, int width, int height) {
		return convertFile(path, angle, width, height, Bitmap.CompressFormat.PNG);
	}

	private static boolean convertFile(String path, int angle, int width, int height, Bitmap.CompressFormat format) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null)
			return false;
		Bitmap result = bitmap;
		if (angle % 360 != 0)
			result = BitmapUtil.rotate(bitmap, angle);
		if (width > 0 && height > 0 && (result.getWidth() != width || result.getHeight() != height)) {
			Bitmap scaled = Bitmap.createScaledBitmap(result, width, height, true);
			if (result != bitmap && scaled != result)
				result.recycle();
			result = scaled;
		}
		try {
			BitmapUtil.saveBitmapToFile(result, path, 90, format);
			return true;
		} catch (IOException e) {
			Log.log("Image.convertFile", e);
			return false;
		} finally {
			if (result != bitmap)
				result.recycle();
			bitmap.recycle();
		}
	}
}
