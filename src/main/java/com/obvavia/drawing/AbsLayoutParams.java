package com.obvavia.drawing;

import android.view.View;
import android.view.ViewGroup;

/**
 * Layout params that place a view at an absolute position (x, y) with a size (width, height),
 * in pixels of its parent.
 */
public class AbsLayoutParams extends ViewGroup.LayoutParams {
	public int x;
	public int y;

	public AbsLayoutParams(int x, int y, int width, int height) {
		super(width, height);
		this.x = x;
		this.y = y;
	}

	public static AbsLayoutParams fromBounds(int left, int top, int right, int bottom) {
		return new AbsLayoutParams(left, top, right - left, bottom - top);
	}

	/** Lays the view out at the position and size of its AbsLayoutParams; views without them are left. */
	public static void layoutViewWithCurrentParams(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof AbsLayoutParams) {
			AbsLayoutParams p = (AbsLayoutParams)params;
			view.layout(p.x, p.y, p.x + p.width, p.y + p.height);
		}
	}

	public static void setViewLayoutParamsToRect(View view, int x, int y, int width, int height) {
		AbsLayoutParams p = paramsOf(view);
		p.x = x;
		p.y = y;
		p.width = width;
		p.height = height;
	}

	/** Places the view at the point with its measured size. */
	public static void setViewLayoutParamsUsingMeasuredSize(View view, Point position) {
		setViewLayoutParamsToRect(view, position.getX(), position.getY(), view.getMeasuredWidth(),
				view.getMeasuredHeight());
	}

	/** The view's AbsLayoutParams, changed in place (no new layout request) or given to it when it has none. */
	private static AbsLayoutParams paramsOf(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof AbsLayoutParams)
			return (AbsLayoutParams)params;
		AbsLayoutParams p = new AbsLayoutParams(0, 0, 0, 0);
		view.setLayoutParams(p);
		return p;
	}
}
