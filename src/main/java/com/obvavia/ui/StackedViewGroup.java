/*
 * Stacks every child over the whole area of the group and, unless keepAllViewsVisible is set,
 * draws only the last child whose visibility is VISIBLE. onMeasure sizes the group to its largest
 * non-GONE child within the parent's spec. onLayout measures every child again, exactly to the
 * group's size, and places it at the origin. drawChild asks topmostVisibleChild again on each
 * child it draws.
 */
package com.obvavia.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children over each other, each filling the group, later children on top. Unless told
 * to keep all views visible, only the topmost visible child is drawn.
 */
public class StackedViewGroup extends ViewGroup {
	private boolean mKeepAllViewsVisible;

	public StackedViewGroup(Context context) {
		super(context);
	}

	public void setKeepAllViewsVisible(boolean keepAllViewsVisible) {
		mKeepAllViewsVisible = keepAllViewsVisible;
		// The flag is read only in drawChild, so without a redraw the change would not show until
		// something else invalidated the group.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(widthMeasureSpec, heightMeasureSpec);
				width = Math.max(width, child.getMeasuredWidth());
				height = Math.max(height, child.getMeasuredHeight());
			}
		}
		// resolveSize fits the largest child to the spec: a largest width of 300 against AT_MOST
		// 200 gives 200, and against EXACTLY 400 gives 400.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The children were measured with the parent's spec, so they are measured again at the
			// group's exact size before layout. GONE children are measured and laid out here as
			// well.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(0, 0, width, height);
		}
	}

	@Override
	protected boolean drawChild(android.graphics.Canvas canvas, View child, long drawingTime) {
		// With no visible child, topmostVisibleChild returns null, no child matches, and nothing
		// is drawn.
		if (!mKeepAllViewsVisible && child != topmostVisibleChild())
			return false;
		return super.drawChild(canvas, child, drawingTime);
	}

	private View topmostVisibleChild() {
		for (int i = getChildCount() - 1; i >= 0; i--)
			if (getChildAt(i).getVisibility() == VISIBLE)
				return getChildAt(i);
		return null;
	}
}
