/*
 * Copies a fixed list of EXIF tags from an ExifInterface into the image file at a path and saves
 * them; I/O errors are logged, not thrown.
 */
package com.obvavia.media;

import android.media.ExifInterface;

import com.obvavia.Log;

import java.io.IOException;

/** Image file helpers. */
public class ImageFile {

	/**
	 * Only these tags are copied; any other attribute of the source is not written.
	 */
	private static final String[] TAGS = {
			ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
			ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH,
			ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
			ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_WHITE_BALANCE,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
			ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
			ExifInterface.TAG_GPS_PROCESSING_METHOD };

	/** Writes the EXIF attributes into the image file at path; nothing when either is null. */
	public static void SaveExif(String path, ExifInterface exif) {
		if (path == null || exif == null)
			return;
		try {
			ExifInterface target = new ExifInterface(path);
			for (String tag : TAGS) {
				String value = exif.getAttribute(tag);
				// A null value means the source lacks the tag, so the file keeps its own value.
				if (value != null)
					target.setAttribute(tag, value);
			}
			// The set attributes reach the file only here.
			target.saveAttributes();
		} catch (IOException e) {
			Log.log("ImageFile", "Failed to save EXIF: " + e.getLocalizedMessage());
		}
	}
}
