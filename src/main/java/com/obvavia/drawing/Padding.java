/*
 * Holds four side insets fixed at construction; the getters only read them.
 */
package com.obvavia.drawing;

/** Padding on the four sides, in pixels. */
public class Padding {
	private final int left, top, right, bottom;

	/**
	 * Values are stored as given, with no range check.
	 */
	public Padding(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}
}
