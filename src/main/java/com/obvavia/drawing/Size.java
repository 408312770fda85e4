/*
 * Mutable integer width and height used to measure, lay out and serialize Android views' sizes. A
 * Size is built from values, view measurements, measure specs or a ByteBuffer. It is then adjusted
 * in place by clamping, padding and orientation helpers, and finally turned into measure specs or
 * passed to View.measure and View.layout. The padding-subtraction and reduce helpers clamp at
 * zero, while the add and padding-removal helpers do not, so applying then removing padding
 * restores the size only when nothing was clamped.
 */
package com.obvavia.drawing;

import android.view.View;
import android.view.View.MeasureSpec;

import java.nio.ByteBuffer;

public class Size {
	private int width, height;

	public Size() {
		width = 0;
		height = 0;
	}

	public Size(Size size) {
		this.width = size.width;
		this.height = size.height;
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Size copy() {
		return new Size(this);
	}

	/**
	 * Caps each dimension independently without keeping the aspect ratio: 800x300 against a
	 * 500x500 max becomes 500x300.
	 */
	public void ensureWithinMaxConstraint(Size max) {
		if (this.width > max.width) {
			this.width = max.width;
		}

		if (this.height > max.height) {
			this.height = max.height;
		}
	}

	public void ensureWithinMaxWidthConstraint(int maxw) {
		if (this.width > maxw) {
			this.width = maxw;
		}
	}

	public void ensureWithinMaxHeightConstraint(int maxh) {
		if (this.height > maxh) {
			this.height = maxh;
		}
	}

	public boolean hasZeroArea() {
		return width == 0 || height == 0;
	}

	public void setTo(Size size) {
		this.width = size.width;
		this.height = size.height;
	}

	public void setToMeasuredSizeOfView(View v) {
		this.width = v.getMeasuredWidth();
		this.height = v.getMeasuredHeight();
	}

	public void setTo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Grows the size by the view's padding, the reverse of applyPaddingOfView, with no clamping.
	 */
	public void removePaddingOfView(View v) {
		this.width += v.getPaddingLeft() + v.getPaddingRight();
		this.height += v.getPaddingTop() + v.getPaddingBottom();
	}

	/**
	 * Right and bottom passed to layout are exclusive edges, left + width and top + height.
	 */
	public void layoutView(View v, int left, int top) {
		v.layout(left, top, left + width, top + height);
	}

	public void swapWidthAndHeight() {
		int w = this.width;
		this.width = this.height;
		this.height = w;
	}

	/**
	 * A square is left unchanged here, and isPortrait reports false for it.
	 */
	public void ensureIsPortrait() {
		if (this.width > this.height) {
			swapWidthAndHeight();
		}
	}

	public void ensureIsLandscape() {
		if (this.width < this.height) {
			swapWidthAndHeight();
		}
	}

	public boolean isPortrait() {
		return this.width < this.height;
	}

	public boolean isLandscape() {
		return this.width > this.height;
	}

	public boolean isSquare() {
		return this.width == this.height;
	}

	/**
	 * Returns copy() instead of calling super.clone, so no CloneNotSupportedException is thrown
	 * even though the class doesn't implement Cloneable.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public static Size fromBounds(int left, int top, int right, int bottom) {
		return new Size(right - left, bottom - top);
	}

	public static Size fromViewMeasuredSize(View v) {
		int w = v.getMeasuredWidth();
		int h = v.getMeasuredHeight();
		return new Size(w, h);
	}

	public void readViewMeasuredSize(View v) {
		width = v.getMeasuredWidth();
		height = v.getMeasuredHeight();
	}

	/**
	 * Keeps only the size part of each spec and drops the mode.
	 */
	public static Size fromMeasureSpec(int measureSpecW, int measureSpecH) {
		return new Size(MeasureSpec.getSize(measureSpecW),
				MeasureSpec.getSize(measureSpecH));
	}

	public int getWidth() {
		return width;
	}

	public int makeMeasureSpecForExactWidth() {
		return MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
	}

	public int makeMeasureSpecForExactHeight() {
		return MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
	}

	public int makeMeasureSpecForMaxWidth() {
		return MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
	}

	public int makeMeasureSpecForMaxHeight() {
		return MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int w) {
		this.width = w;
	}

	public void setHeight(int h) {
		this.height = h;
	}

	/**
	 * Shrinks by the total padding and clamps each axis at 0: width 10 with left 8 and right 6
	 * becomes 0, and removePadding afterwards gives 14, not 10.
	 */
	public void applyPadding(Padding padding) {
		this.width -= (padding.getLeft() + padding.getRight());
		this.height -= (padding.getTop() + padding.getBottom());

		if (this.width < 0) {
			this.width = 0;
		}

		if (this.height < 0) {
			this.height = 0;
		}
	}

	public void removePadding(Padding padding) {
		this.width += (padding.getLeft() + padding.getRight());
		this.height += (padding.getTop() + padding.getBottom());
	}

	public void applyPadding(int left, int top, int right, int bottom) {
		this.width -= (left + right);
		if (this.width < 0) {
			this.width = 0;
		}
		this.height -= (top + bottom);
		if (this.height < 0) {
			this.height = 0;
		}
	}

	public void applyPaddingOfView(View v) {
		this.width -= (v.getPaddingLeft() + v.getPaddingRight());
		if (this.width < 0) {
			this.width = 0;
		}

		this.height -= (v.getPaddingTop() + v.getPaddingBottom());
		if (this.height < 0) {
			this.height = 0;
		}
	}

	/**
	 * Writes 8 bytes, width then height, matching readFromByteBuffer; this layout differs from
	 * Rectangle's four-int record.
	 */
	public void writeToByteBuffer(ByteBuffer bb) {
		bb.putInt(width);
		bb.putInt(height);
	}

	public void readFromByteBuffer(ByteBuffer bb) {
		width = bb.getInt();
		height = bb.getInt();
	}

	public static Size fromByteBuffer(ByteBuffer bb) {
		Size sz = new Size();
		sz.readFromByteBuffer(bb);
		return sz;
	}

	public static Size fromViewSize(View v) {
		int w = v.getWidth();
		int h = v.getHeight();
		return new Size(w, h);
	}

	public void reduceWidthBy(int x) {
		this.width -= x;
		if (this.width < 0) {
			this.width = 0;
		}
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

	/**
	 * Each axis clamps at 0 separately.
	 */
	public void reduceBy(int x, int y) {
		this.reduceWidthBy(x);
		this.reduceHeightBy(y);
	}

	public void reduceBy(int xAndy) {
		this.reduceBy(xAndy, xAndy);
	}

	/**
	 * Equal when both dimensions match; any non-Size, including null, is unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Size) {
			Size rhs = (Size) o;
			return this.width == rhs.width && this.height == rhs.height;
		}
		return false;
	}

	public void addHeightBy(int x) {
		this.height += x;
	}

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

	/**
	 * The caller picks the MeasureSpec mode for each axis; the measureViewWith helpers fix both to
	 * AT_MOST or EXACTLY.
	 */
	public void measureView(View v, int xMode, int yMode) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, xMode),
				View.MeasureSpec.makeMeasureSpec(height, yMode));
	}
}
