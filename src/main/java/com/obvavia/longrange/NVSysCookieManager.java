package com.obvavia.longrange;

import com.obvavia.runtime.NativeRuntime;
import com.obvavia.runtime.WebRuntime;

/** The runtime's system settings ("sys cookies") read by the app. */
public class NVSysCookieManager {

	/** When set, the web view's navigation buttons skip the page's LONGRANGE.onGoBack/... handlers. */
	public static boolean ignoreCustomNavigationHandlersInWebView() {
		return NativeRuntime.getBoolean(WebRuntime.object("sysCookieManager"), "ignoreCustomNavigationHandlersInWebView");
	}
}
