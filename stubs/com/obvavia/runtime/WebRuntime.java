/*
 * Part of the runtime stand-in (the app's native runtime, which is not rebuilt): the runtime's
 * named objects (Sys), feature objects of an element's model, and the URL resolution of the web
 * view element. Relative URLs are the app's local files: they resolve to absolute paths in the
 * application folder, where the runtime installs the app's files (shipped under assets/app/).
 */
package com.obvavia.runtime;

import android.content.res.AssetManager;
import android.net.Uri;

import com.obvavia.Application;
import com.obvavia.longrange.ApplicationFileSystem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class WebRuntime {

	public static final int URL_TYPE_LOCAL = 0;
	public static final int URL_TYPE_NON_LOCAL = 1;
	private static final String APP_FILES_ASSETS = "app";
	private static final Map<String, Long> sObjects = new HashMap<>();

	private WebRuntime() {
	}

	/** The runtime's object of that name (e.g. "cacheManager"), made with an empty model on first use. */
	public static synchronized long object(String name) {
		Long handle = sObjects.get(name);
		if (handle == null || !NativeRuntime.exists(handle)) {
			handle = NativeRuntime.create(null);
			sObjects.put(name, handle);
		}
		return handle;
	}

	/**
	 * The handle of an object held by a model property: a handle already, or the property's
	 * object (a JSON object or map from the app definition), which gets a handle and a model of
	 * its own on first use. 0 when the property is not set.
	 */
	public static long handle(long owner, String name) {
		Object value = NativeRuntime.get(owner, name);
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number)value).longValue();
		long handle = NativeRuntime.create(null);
		Map<String, Object> model = NativeRuntime.model(handle);
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject)value;
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				model.put(key, json.opt(key));
			}
		} else {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet())
				model.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		NativeRuntime.set(owner, name, handle);
		return handle;
	}

	/** A value of a JSON object or map property under key, or null. */
	public static Object entry(long owner, String name, String key) {
		Object value = NativeRuntime.get(owner, name);
		if (value instanceof JSONObject)
			return ((JSONObject)value).opt(key);
		return value instanceof Map ? ((Map<?, ?>)value).get(key) : null;
	}

	/** An array of the app definition (Object[] or JSON array) of numbers or booleans (true = 1) as int[], or null. */
	public static int[] intArray(Object value) {
		if (value == null)
			return null;
		Object[] items = value instanceof Object[] ? (Object[])value : null;
		int length = items != null ? items.length : ((JSONArray)value).length();
		int[] result = new int[length];
		for (int i = 0; i < length; i++) {
			Object item = items != null ? items[i] : ((JSONArray)value).opt(i);
			result[i] = item instanceof Boolean ? ((Boolean)item ? 1 : 0) : ((Number)item).intValue();
		}
		return result;
	}

	/** A URL with a scheme is not local; anything else is a path of the app's local files. */
	public static int resolveUrlToUrlType(String url) {
		return Uri.parse(url).getScheme() == null ? URL_TYPE_LOCAL : URL_TYPE_NON_LOCAL;
	}

	/** A local URL becomes the absolute path of that file in the application folder; others stay. */
	public static String resolveUrlToAbsoluteUrlOrPath(String url) {
		if (resolveUrlToUrlType(url) != URL_TYPE_LOCAL)
			return url;
		installAppFiles();
		return ApplicationFileSystem.getAbsolutePathFromLogicalPath(url);
	}

	/** Copies the app's files shipped in assets/app/ into the application folder, keeping files there. */
	private static void installAppFiles() {
		try {
			copyAssets(Application.getAppContext().getAssets(), APP_FILES_ASSETS,
					new File(ApplicationFileSystem.getAbsolutePathFromLogicalPath("")));
		} catch (IOException e) {
			Application.trace("runtime: app files not installed: " + e.getMessage());
		}
	}

	private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
		String[] children = assets.list(path);
		if (children != null && children.length > 0) {
			target.mkdirs();
			for (String child : children)
				copyAssets(assets, path + "/" + child, new File(target, child));
		} else if (!target.exists()) {
			try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
		}
	}
}
