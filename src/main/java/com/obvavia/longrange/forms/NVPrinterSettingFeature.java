package com.obvavia.longrange.forms;

import android.content.res.Configuration;

import com.obvavia.runtime.NativeRuntime;

/** A web view's printer setting feature, over its handle. */
public class NVPrinterSettingFeature {

	/** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2); portrait when not set. */
	public static int getPageOrientation(long feature) {
		if (feature == 0)
			return Configuration.ORIENTATION_PORTRAIT;
		return NativeRuntime.get(feature, "pageOrientation", (Number)Configuration.ORIENTATION_PORTRAIT).intValue();
	}
}
