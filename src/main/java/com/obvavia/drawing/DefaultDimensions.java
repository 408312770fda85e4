package com.obvavia.drawing;

import android.util.DisplayMetrics;

import com.obvavia.Application;

public class DefaultDimensions {

	/** The screen size in pixels, as if held in portrait. */
	public static Size portraitScreenSize() {
		DisplayMetrics metrics = Application.getAppContext().getResources().getDisplayMetrics();
		Size size = new Size(metrics.widthPixels, metrics.heightPixels);
		size.ensureIsPortrait();
		return size;
	}
}
