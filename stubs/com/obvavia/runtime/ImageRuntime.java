/*
 * Part of the runtime stand-in (see NativeRuntime): what the native runtime does for the image
 * element and the web page's camera. It keeps the app's resource files (shipped in assets/resources,
 * stored in the files folder's "resources"), writes the scaling and new-image buffers from the
 * model's values, keeps the annotation feature as a handle of its own, reads the page's camera
 * options and fetches media on demand.
 */
package com.obvavia.runtime;

import android.content.Context;
import android.graphics.Color;

import com.obvavia.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public final class ImageRuntime {

	private ImageRuntime() {
	}

	/** The element's resource name; the app's resource files are stored on first use. */
	public static String resourceName(long handle) {
		Context context = Application.getAppContext();
		File folder = new File(context.getFilesDir(), "resources");
		try {
			for (String name : context.getAssets().list("resources")) {
				File file = new File(folder, name);
				if (!file.exists() && (folder.isDirectory() || folder.mkdirs()))
					copy(context.getAssets().open("resources/" + name), file);
			}
		} catch (IOException e) {
			Application.trace("runtime: resources not stored: " + e);
		}
		return NativeRuntime.getString(handle, "resourceName");
	}

	/**
	 * Fetches the element's full-size media (its "fullSizeMedia", an app resource file name) into
	 * a file of its own, as a download does, then sets it as the element's media. Either way the
	 * element is then shown, which tells it that the request has ended.
	 */
	public static void downloadFullSizeMedia(long handle) {
		NativeRuntime.event(handle, "downloadFullSizeMedia");
		Application.runOnMainThreadWithDelay(() -> {
			String name = NativeRuntime.getString(handle, "fullSizeMedia");
			try {
				try {
					File file = File.createTempFile("media", "-" + name, Application.getAppContext().getFilesDir());
					copy(Application.getAppContext().getAssets().open("resources/" + name), file);
					NativeRuntime.set(handle, "media", file.getPath());
				} catch (IOException e) {
					Application.trace("runtime: download of " + name + " failed: " + e);
				}
				Object element = NativeRuntime.object(handle);
				Method visualise = element.getClass().getDeclaredMethod("visualise");
				visualise.setAccessible(true);
				visualise.invoke(element);
			} catch (Exception e) {
				Application.trace("runtime: element of " + name + " not shown: " + e);
			}
		}, 100);
	}

	private static void copy(InputStream in, File file) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}

	/**
	 * The scaling rule under name as ImageScalingInfo.fromByteBuffer reads it (width value, width
	 * unit, height value, height unit), or null when the model has none. The model's value has
	 * "width" and "height", each a number of pixels or a string such as "50%".
	 */
	public static ByteBuffer scalingInfo(long handle, String name) {
		Object value = NativeRuntime.get(handle, name);
		return value == null ? null : putScaling(allocate(16), value).rewind();
	}

	/**
	 * The new-image rule as NewImageInfo.fromByteBuffer reads it, or null when the model has none.
	 * The model's value has "format" ("jpeg" or "png"), "createThumbnail", "imageScaling" and
	 * "thumbnailScaling".
	 */
	public static ByteBuffer newImageInfo(long handle) {
		Object value = NativeRuntime.get(handle, "newImageInfo");
		if (value == null)
			return null;
		ByteBuffer buffer = allocate(40);
		buffer.putInt("png".equalsIgnoreCase(String.valueOf(field(value, "format"))) ? 1 : 0);
		buffer.putInt(Boolean.TRUE.equals(field(value, "createThumbnail")) ? 1 : 0);
		putScaling(buffer, field(value, "imageScaling"));
		putScaling(buffer, field(value, "thumbnailScaling"));
		return buffer.rewind();
	}

	/**
	 * The handle of the element's annotation feature (0 when the model has none). Its model is
	 * made once from the element's "annotationFeature" value: inplaceEdit, mergeWithImage,
	 * strokeColor (a number or "#AARRGGBB"), strokeWidth (dp) and imagePath.
	 */
	public static long annotationFeature(long handle) {
		Object feature = NativeRuntime.get(handle, "annotationFeatureHandle");
		if (feature != null)
			return (Long)feature;
		Object value = NativeRuntime.get(handle, "annotationFeature");
		if (value == null)
			return 0;
		long featureHandle = NativeRuntime.create(null);
		for (String key : new String[] { "inplaceEdit", "mergeWithImage", "strokeColor", "strokeWidth", "imagePath" }) {
			Object property = field(value, key);
			if (property instanceof String && key.equals("strokeColor"))
				property = Color.parseColor((String)property);
			if (property != null)
				NativeRuntime.model(featureHandle).put(key, property);
		}
		NativeRuntime.model(handle).put("annotationFeatureHandle", featureHandle);
		return featureHandle;
	}

	/** The element's separate annotation image: stored on the element and as its feature's image. */
	public static void setAnnotationFeatureImage(long handle, String path) {
		NativeRuntime.set(handle, "annotationFeatureImage", path);
		long feature = annotationFeature(handle);
		if (feature != 0)
			NativeRuntime.set(feature, "imagePath", path);
	}

	/**
	 * The page's camera options in the order that JSInterfaceHandlerCamera reads them. params is
	 * the page's JSON object: isFromCamera, enableImage, enableVideo, returnContent, returnFile,
	 * returnMediaAsFile, saveToPhotoAlbum, enableAnnotation, videoMaxDuration, videoQuality,
	 * filePath, targetImageScaling, writeToFilePath, base64ImageDataScaling.
	 */
	public static Object[] cameraInputOptions(String params) {
		JSONObject o;
		try {
			o = new JSONObject(params);
		} catch (JSONException e) {
			o = new JSONObject();
		}
		return new Object[] { o.optBoolean("isFromCamera", true), o.optBoolean("enableImage", true),
				o.optBoolean("enableVideo", false), o.optBoolean("returnContent", true), o.optBoolean("returnFile", false),
				o.optBoolean("returnMediaAsFile", false), o.optBoolean("saveToPhotoAlbum", false),
				o.optBoolean("enableAnnotation", false), o.optDouble("videoMaxDuration", 0), o.optDouble("videoQuality", 0),
				o.optString("filePath", ""),
				putScaling(ByteBuffer.allocate(16).order(ByteOrder.nativeOrder()), o.opt("targetImageScaling")).array(),
				o.optString("writeToFilePath", ""),
				putScaling(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN), o.opt("base64ImageDataScaling")).array() };
	}

	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
	}

	private static ByteBuffer putScaling(ByteBuffer buffer, Object scaling) {
		for (String side : new String[] { "width", "height" }) {
			Object length = scaling == null ? null : field(scaling, side);
			String text = length == null || JSONObject.NULL.equals(length) ? "0" : String.valueOf(length).trim();
			boolean percent = text.endsWith("%");
			buffer.putInt((int)Double.parseDouble(percent ? text.substring(0, text.length() - 1) : text));
			buffer.putInt(percent ? 1 : 0);
		}
		return buffer;
	}

	/** A member of a model value that is a JSON object or a map. */
	private static Object field(Object value, String key) {
		if (value instanceof JSONObject)
			return ((JSONObject)value).opt(key);
		if (value instanceof Map)
			return ((Map<?, ?>)value).get(key);
		if (value instanceof String) {
			try {
				return new JSONObject((String)value).opt(key);
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}
}
