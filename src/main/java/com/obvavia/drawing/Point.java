/*
 * An x and y pair that setTo changes in place, so every holder sees the update.
 */
package com.obvavia.drawing;

/** A mutable integer point. */
public class Point {
	private int x, y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setTo(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
