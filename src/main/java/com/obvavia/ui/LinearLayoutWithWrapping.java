/*
 * Arranges visible children left to right in rows, measuring each at its natural size and starting
 * a new row when wrapping is on and the next child would pass the available width. onMeasure does
 * all the placement: it stores each child's position in its AbsLayoutParams, moves finished rows
 * for center or right alignment, and derives this view's own size from the rows. onLayout then
 * only applies those stored positions, so it relies on onMeasure having run first. Children that
 * are not VISIBLE take no space and get no position.
 */
package com.obvavia.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Size;

public class LinearLayoutWithWrapping extends ViewGroup
{
    /**
     * Every row starts at this x. The top edge uses getPaddingTop instead, and onMeasure reads no
     * right or bottom padding.
     */
    private static final int      PADDING_LEFT = 5;
    
    private boolean               mWrapContents = true;
    private HorizontalAlignment   mAlignment = HorizontalAlignment.LEFT;
    /**
     * Width is the gap between children in a row and height the gap between rows. The width is
     * also added after the last child of a row, so recorded row ends include one trailing gap.
     */
    private final Size            mCellSpacing = new Size(8, 8);
    
    public LinearLayoutWithWrapping(Context context)
    {
        super(context);
    }
    
    public void setWrapContents(boolean wrapContents)
    {
        mWrapContents = wrapContents;
    }
    
    public void setAlignment(HorizontalAlignment alignment)
    {
        mAlignment = alignment;
    }
    
    private static boolean isViewVisible(View v)
    {
        return v.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Size maxAreaSize = Size.fromMeasureSpec(widthMeasureSpec, heightMeasureSpec);
        
        int childCount = getChildCount();
        int x = PADDING_LEFT;
        int y = getPaddingTop();
        int measuredWidth = 0;
        int measuredHeight = 0;
        
        // Bottom edge of the rows laid out so far
        int row = 0;
        // Index of the first child in the current row
        int rowStart = 0;
        int nextRowX = 0;
        
        // Runs one step past the last child, so that i == childCount acts as a final line break
        // and the last row is aligned too.
        for (int i = 0; i <= childCount; ++i)
        {
            boolean lineBreak = i == childCount;
            // Holds x from before this child is placed. When this child starts a new row, that is
            // the end of the finished row, trailing gap included.
            int rowPrevX = x;
            
            if (!lineBreak)
            {
                View child = getChildAt(i);
                if (isViewVisible(child))
                {
                    // Each child is measured unconstrained, so a child is never shrunk to fit; it
                    // only moves to the next row.
                    child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    // The x > PADDING_LEFT test keeps the first child of a row in place even when
                    // it is wider than the area, so an oversized child gets a row of its own
                    // instead of leaving an empty one.
                    if (mWrapContents && x > PADDING_LEFT)
                    {
                        if (x + child.getMeasuredWidth() > maxAreaSize.getWidth())
                        {
                            lineBreak = true;
                            // The new row starts one vertical gap below the lowest bottom edge so
                            // far, and x returns to the left inset.
                            y = row + mCellSpacing.getHeight();
                            x = PADDING_LEFT;
                        }
                    }
                    
                    AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(child, new Point(x, y));
                    nextRowX = x + child.getMeasuredWidth();
                    // measuredWidth ends as the right edge of the widest row, without a trailing
                    // gap.
                    measuredWidth = Math.max(measuredWidth, nextRowX);
                    
                    row = Math.max(row, y + child.getMeasuredHeight());
                    measuredHeight = row;
                    
                    x += child.getMeasuredWidth();
                    x += mCellSpacing.getWidth();
                }
            }
            if (lineBreak)
            {
                if (mAlignment != HorizontalAlignment.LEFT)
                {
                    // Example: area width 100, gap 8, child widths 30, 30 and 50. The first two
                    // sit at 5 and 43, and x reaches 81. The third wraps, so the first row moves
                    // by 100 - 81 = 19 for RIGHT, or by 19 / 2 = 9 for CENTER.
                    int extraSpaceOnTheRight = maxAreaSize.getWidth() - rowPrevX;
                    if (mAlignment == HorizontalAlignment.CENTER)
                        extraSpaceOnTheRight /= 2;
                    
                    // Only children before i move; the child that caused the break already sits at
                    // the start of the next row. rowStart is only kept up to date for non-LEFT
                    // alignment, because only this loop reads it.
                    for (int j = rowStart; j < i; ++j)
                        if (isViewVisible(getChildAt(j)))
                            ((AbsLayoutParams)getChildAt(j).getLayoutParams()).x += extraSpaceOnTheRight;
                    rowStart = i;
                }
            }
        }
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // EXACTLY takes the given width as is and leaves the children where the row alignment put
        // them.
        if (widthMode == MeasureSpec.EXACTLY)
            measuredWidth = maxAreaSize.getWidth();
        else if (widthMode == MeasureSpec.AT_MOST)
        {
            if (measuredWidth < maxAreaSize.getWidth())
            {
                // We are actually less then our width constraint, check if alignment asks for child shifting
                if (mAlignment != HorizontalAlignment.LEFT)
                {
                    // Rows were aligned within the full available width, but this view will only
                    // be measuredWidth wide. With max 300 and measured 200, every child moves 50
                    // left to stay centered, or 92 when right aligned (the widest row's shift, its
                    // trailing spacing left out) so the rows end at 200.
                    int extraSpaceOnTheLeft = maxAreaSize.getWidth() - measuredWidth;
                    if (mAlignment == HorizontalAlignment.CENTER)
                        extraSpaceOnTheLeft /= 2;
                    else
                        extraSpaceOnTheLeft -= mCellSpacing.getWidth();
                    for (int j = 0; j < childCount; ++j)
                        if (isViewVisible(getChildAt(j)))
                            ((AbsLayoutParams)getChildAt(j).getLayoutParams()).x -= extraSpaceOnTheLeft;
                }
            }
            else
                measuredWidth = maxAreaSize.getWidth();
        }
        
        // Height is the bottom of the last row, with no bottom padding added. EXACTLY replaces it,
        // and AT_MOST caps it at the available height.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY)
            measuredHeight = maxAreaSize.getHeight();
        else if (heightMode == MeasureSpec.AT_MOST)
            measuredHeight = Math.min(measuredHeight, maxAreaSize.getHeight());
        
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int childCount = this.getChildCount();
        // Only applies the positions recorded in onMeasure; invisible children are not laid out.
        for (int i = 0; i < childCount; ++i)
        {
            View child = getChildAt(i);
            if (isViewVisible(child))
            {
                AbsLayoutParams.layoutViewWithCurrentParams(child);
            }
        }
    }

}
