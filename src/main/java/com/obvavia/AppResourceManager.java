package com.obvavia;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.obvavia.drawing.AppImageResourceManager;

/** The app's resources: strings, tinted images and values of the main activity's theme attributes. */
public class AppResourceManager {

	public static String getString(int resId) {
		return Application.getAppContext().getString(resId);
	}

	/** The image resource tinted with the colour of the theme attribute colorAttr (0: untinted). */
	public static Drawable getDrawable(int resId, int colorAttr) {
		return AppImageResourceManager.getDrawable(resId, colorAttr);
	}

	/** The value (e.g. a colour) of a theme attribute; 0 if the theme does not set it. */
	public static int getIntValueFromAttribute(int attr) {
		TypedValue value = resolveAttribute(attr);
		return value != null ? value.data : 0;
	}

	/** The resource id a theme attribute refers to; 0 if the theme does not set it. */
	public static int getResourceIdFromAttribute(int attr) {
		TypedValue value = resolveAttribute(attr);
		return value != null ? value.resourceId : 0;
	}

	private static TypedValue resolveAttribute(int attr) {
		TypedValue value = new TypedValue();
		return Application.getMainActivity().getTheme().resolveAttribute(attr, value, true) ? value : null;
	}
}
