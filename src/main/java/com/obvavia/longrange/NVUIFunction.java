package com.obvavia.longrange;

import com.obvavia.runtime.Forms;

/** The runtime's UI settings (from the app definition's "settings"). */
public class NVUIFunction {

	public static int toolbarBackgroundColor() {
		return Forms.colorSetting("toolbarBackgroundColor");
	}

	public static int toolbarForegroundColor() {
		return Forms.colorSetting("toolbarForegroundColor");
	}
}
