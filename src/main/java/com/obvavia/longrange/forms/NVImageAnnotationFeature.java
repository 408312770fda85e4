package com.obvavia.longrange.forms;

import com.obvavia.runtime.NativeRuntime;

/** The image annotation feature of an image element: its properties in the runtime, by handle. */
class NVImageAnnotationFeature {

	static String getImagePath(long feature) {
		return NativeRuntime.getString(feature, "imagePath");
	}

	static boolean getInplaceEdit(long feature) {
		return NativeRuntime.getBoolean(feature, "inplaceEdit");
	}

	static boolean getMergeWithImage(long feature) {
		return NativeRuntime.getBoolean(feature, "mergeWithImage");
	}

	static int getStrokeColor(long feature) {
		return NativeRuntime.getInt(feature, "strokeColor");
	}

	static int getStrokeWidth(long feature) {
		return NativeRuntime.getInt(feature, "strokeWidth");
	}
}
