/*
 * Reports, for a web view's toolbar buttons feature handle, whether each of five navigation
 * buttons is shown: back, forward, refresh, email and printer. Each getter asks the native runtime
 * for one boolean property by its key, so these keys must match the runtime's.
 */
package com.obvavia.longrange.forms;

import com.obvavia.runtime.NativeRuntime;

/** A web view's toolbar buttons feature: which navigation toolbar buttons show, over its handle. */
public class NVToolbarButtonsFeature {

	public static boolean isBackVisible(long feature) {
		return NativeRuntime.getBoolean(feature, "backVisible");
	}

	public static boolean isForwardVisible(long feature) {
		return NativeRuntime.getBoolean(feature, "forwardVisible");
	}

	public static boolean isRefreshVisible(long feature) {
		return NativeRuntime.getBoolean(feature, "refreshVisible");
	}

	public static boolean isEmailVisible(long feature) {
		return NativeRuntime.getBoolean(feature, "emailVisible");
	}

	public static boolean isPrinterVisible(long feature) {
		return NativeRuntime.getBoolean(feature, "printerVisible");
	}
}
