/*
 * Mutable integer rectangle stored as left, top, width and height, with right and bottom derived
 * on demand as exclusive edges. Rectangles come from constructors, size or bounds factories,
 * Android view bounds or a ByteBuffer. They are reshaped in place, then applied back to a View
 * through measure or layout calls.
 */
package com.obvavia.drawing;

import android.view.View;

import java.nio.ByteBuffer;

public class Rectangle {
	/**
	 * Right and bottom are not stored; getRight and getBottom recompute them, so they follow every
	 * width or height change.
	 */
	private int top, left, height, width;

	public Rectangle() {

	}

	public Rectangle(Rectangle rect) {
		this.left = rect.left;
		this.top = rect.top;
		this.width = rect.width;
		this.height = rect.height;
	}

	public Rectangle(Size size) {
		this.left = 0;
		this.top = 0;
		this.width = size.getWidth();
		this.height = size.getHeight();
	}

	public static Rectangle fromSize(Size size) {
		return new Rectangle(size);
	}

	public static Rectangle fromSize(int width, int height) {
		Rectangle rect = new Rectangle();
		rect.width = width;
		rect.height = height;
		return rect;
	}

	public Rectangle copy() {
		return new Rectangle(this);
	}

	public boolean hasZeroArea() {
		return width == 0 || height == 0;
	}

	/**
	 * Takes the view's parent-relative position and current laid-out size, the same result as
	 * fromViewBounds.
	 */
	public static Rectangle getViewBounds(View v) {
		return new Rectangle(v.getLeft(), v.getTop(), v.getWidth(),
				v.getHeight());
	}

	public Rectangle(int left, int top, int width, int height) {
		this.width = width;
		this.height = height;
		this.left = left;
		this.top = top;
	}

	/**
	 * Width and height are differences of the bounds, e.g. (10, 20, 30, 50) gives width 20, height
	 * 30; reversed bounds give negative sizes.
	 */
	public static Rectangle fromBounds(int left, int top, int right, int bottom) {
		return new Rectangle(left, top, right - left, bottom - top);
	}

	public void moveTo(int left, int top) {
		this.left = left;
		this.top = top;
	}

	/**
	 * Half-open test: left 10, width 5 contains x 10 through 14 but not 15, so rectangles sharing
	 * an edge never both claim a point on it.
	 */
	public boolean containsPoint(int x, int y) {
		return x >= left && x < getRight() && y >= top && y < getBottom();
	}

	public boolean containsPoint(Point p) {
		return containsPoint(p.getX(), p.getY());
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return left + width;
	}

	public int getBottom() {
		return top + height;
	}

	public Size getSize() {
		return new Size(width, height);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void reduceWidthBy(int x) {
		this.width -= x;
		if (this.width < 0) {
			this.width = 0;
		}
	}

	/**
	 * Moves the left edge while holding the right: left 10, width 20, x 15 gives width 15, right
	 * still 30. Width isn't clamped, so an x past the right edge leaves it negative.
	 */
	public void setLeftKeepRight(int x) {
		int delta = x - left;
		this.left = x;
		this.width -= delta;
	}

	public void setTopKeepBottom(int y) {
		int delta = y - top;
		this.top = y;
		this.height -= delta;
	}

	public void addWidthBy(int x) {
		this.width += x;
	}

	public void reduceHeightBy(int x) {
		this.height -= x;
		if (this.height < 0) {
			this.height = 0;
		}
	}

	public void addHeightBy(int x) {
		this.height += x;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Clamped at 0; width is unchanged, so the right edge moves with the left.
	 */
	public void reduceLeftBy(int x) {
		this.left -= x;
		if (this.left < 0) {
			this.left = 0;
		}
	}

	public void addLeftBy(int x) {
		this.left += x;
	}

	public void reduceTopBy(int y) {
		this.top -= y;
		if (this.top < 0) {
			this.top = 0;
		}
	}

	public void addTopBy(int y) {
		this.top += y;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setTo(int x, int y, int width, int height) {
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Keeps the bottom edge: top 10, height 40, h 15 gives top 35, bottom still 50.
	 */
	public void positionAtBottomWithSpecifiedHeight(int h) {
		this.top = getBottom() - h;
		this.height = h;
	}

	/**
	 * Writes 16 bytes in left, top, width, height order using the buffer's byte order;
	 * readFromByteBuffer reads the same order back.
	 */
	public void writeToByteBuffer(ByteBuffer bb) {
		bb.putInt(left);
		bb.putInt(top);
		bb.putInt(width);
		bb.putInt(height);
	}

	public void readFromByteBuffer(ByteBuffer bb) {
		left = bb.getInt();
		top = bb.getInt();
		width = bb.getInt();
		height = bb.getInt();
	}

	public static Rectangle fromByteBuffer(ByteBuffer bb) {
		Rectangle rect = new Rectangle();
		rect.readFromByteBuffer(bb);
		return rect;
	}

	public static Rectangle fromViewBounds(View v) {
		return new Rectangle(v.getLeft(), v.getTop(), v.getWidth(),
				v.getHeight());
	}

	public void layoutView(View v) {
		if (v != null) {
			v.layout(left, top, left + width, top + height);
		}
	}

	/**
	 * AT_MOST lets the view choose any size up to this width and height; measureViewWithExactSize
	 * forces both.
	 */
	public void measureViewWithMaxSize(View v) {
		v.measure(
				View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.AT_MOST));
	}

	public void measureViewWithExactSize(View v) {
		v.measure(
				View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY));
	}
}
