package com.obvavia.drawing;

public class ColorUtil {
	/** The value that stands for "no colour set": transparent white, the default of the colour fields. */
	public static final int UNDEFINED = 0x00FFFFFF;

	public static boolean isUndefined(int color) {
		return color == UNDEFINED;
	}
}
