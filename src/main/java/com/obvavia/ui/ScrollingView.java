/*
 * Scrolls a single child by moving this view's own scroll offset while the user drags, then keeps
 * scrolling with decaying momentum once the finger lifts. onMeasure lets the child take its
 * natural size and places it at the padding corner, and onLayout applies that placement.
 * passTouchEvent turns move events into scroll steps that are clamped to the content bounds and
 * locked to one axis per gesture. The last step is kept as momentum: on ACTION_UP,
 * ScrollingAnimator replays it on the main thread every 35 ms, halves it over time, and tells the
 * Listener when it stops at or past the bottom. Each touch is wrapped in a TouchEventInfo that
 * carries per-axis scroll permissions and is handed on through passToParent.
 */
package com.obvavia.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.Application;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Size;

import java.util.Date;

public class ScrollingView extends ViewGroup implements ViewHandlingTouchEvent
{
    public interface Listener
    {
        void onEndOfContent();
    }
    
    /**
     * Pixels the finger must travel from where the drag began, on either axis, before the first
     * scroll happens. Passing it also fixes the axis for the gesture.
     */
    private final static int FIRST_MOVE_DELTA_THRESHOLD = 30;
    
    private ScrollingAnimator mAnimator = new ScrollingAnimator();
    /**
     * Wall-clock start of the animation's current 150 ms decay window. 0 makes the next frame open
     * a new window.
     */
    private long          mAnimationTimestamp;
    private boolean       mScrollingDisabled;
    private boolean       mHorizontalScrollingDisabled;
    
    /**
     * Set on the first ACTION_MOVE of a gesture and cleared on down, up and cancel, so the next
     * move records new starting coordinates.
     */
    private boolean       mIsMoveStarted;
    private int           mPrevX, mPrevY;
    /**
     * True once this gesture has really scrolled. It ends the threshold check and allows momentum
     * on ACTION_UP.
     */
    private boolean       mHasMoved;
    /**
     * Last scroll step of the drag, reused by ScrollingAnimator as its per-frame step; null means
     * no animation runs.
     */
    private Point         mMomentum;
    
    /**
     * Raw screen point where the drag began, used only for the threshold test and set to -1 after
     * the first scroll.
     */
    private int           mInitialX, mInitialY;
    /**
     * Axis locked for the current gesture. Until the threshold is passed it keeps the previous
     * gesture's value.
     */
    private boolean       mIsHorizontalScrolling;
    
    private Listener      mListener;

    public ScrollingView(Context context)
    {
        super(context);
    }
    
    public View getChildView()
    {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }
    
    public void setChildView(View child)
    {
        // Re-adding the current child would remove it and add it back, so the same view returns
        // early.
        if (child == getChildView())
            return;
        
        removeAllViews();
        // addView throws IllegalStateException for a view that still has a parent, so the child is
        // detached first.
        UIUtil.removeViewFromParent(child);
        addView(child);
    }

    public void disableScrolling(boolean disable)
    {
        mScrollingDisabled = disable;
    }
    
    public void disableHorizontalScrolling(boolean disable)
    {
        mHorizontalScrollingDisabled = disable;
    }
    
    /**
     * Uses the child's laid-out size, so the result is only correct after layout; with no child
     * this throws NullPointerException.
     */
    public Size getContentSize()
    {
        View content = getChildView();
        int width = content.getWidth();
        int height = content.getHeight();
        return new Size(width, height);
    }
    
    public Size getContainerSize()
    {
        int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        return new Size(width, height);
    }
    
    public Point getCurrentScrollPosition()
    {
        return new Point(getScrollX(), getScrollY());
    }
    
    public void setListener(Listener listener)
    {
        mListener = listener;
    }
    
    /**
     * Clamping and the need-to-scroll test measure scroll positions from this point. The offset
     * may range from it to it plus content size minus container size.
     */
    protected Point getScrollOriginPosition()
    {
        return new Point(0, 0);
    }
    
    /**
     * The single place scrolling happens, used both for drag steps and for animation frames.
     */
    protected void doScroll(int deltaX, int deltaY)
    {
        scrollBy(deltaX, deltaY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        View childView = getChildView();
        if (childView != null)
            AbsLayoutParams.layoutViewWithCurrentParams(childView);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returns true only when passTouchEvent marked the event as consumed.
        TouchEventInfo info = new TouchEventInfo(this, event);
        passTouchEvent(info, true);
        return info.isConsumed();
    }
    
    private void stopScrollingAnimation()
    {
        // Clearing momentum also makes an already queued animator run return at once.
        mMomentum = null;
        Application.cancelRunOnMainThread(mAnimator);
    }
    
    /**
     * Shrinks delta in place, per axis, so that after the scroll the offset stays between the
     * origin and the origin plus content size minus container size.
     */
    private void ensureMovementIsWithinConstraint(Point delta)
    {
        int x1 = delta.getX();
        int y1 = delta.getY();
        if (x1 == 0 && y1 == 0)
            return;
        
        Size contentSize = getContentSize();
        Size containerSize = getContainerSize();
        int containerWidth = containerSize.getWidth();
        int containerHeight = containerSize.getHeight();
        int contentWidth = contentSize.getWidth();
        int contentHeight = contentSize.getHeight();
        
        Point scrollOrigin = getScrollOriginPosition();
        int originX = scrollOrigin.getX(), originY = scrollOrigin.getY();
        Point current = getCurrentScrollPosition();
        int currentX = current.getX(), currentY = current.getY();
        // The first entry is how far the view can still scroll back toward the origin, the second
        // how far forward; forward room below zero, as when content is smaller than the container,
        // becomes 0. Example: content width 1000, container 400, origin 0 and scrollX 550 give 550
        // back and 50 forward, so a delta of +80 becomes +50 and -600 becomes -550.
        int[] incrementX = { currentX - originX, contentWidth - containerWidth - currentX + originX };
        if (incrementX[1] < 0)
            incrementX[1] = 0;
        
        int[] incrementY = { currentY - originY, contentHeight - containerHeight - currentY + originY };
        if (incrementY[1] < 0)
            incrementY[1] = 0;
        
        int x = delta.getX(), y = delta.getY();
        if (x < 0)
            x = -Math.min(-x, incrementX[0]);
        else if (x > 0)
            x = Math.min(x, incrementX[1]);
        
        if (y < 0)
            y = -Math.min(-y, incrementY[0]);
        else if (y > 0)
            y = Math.min(y, incrementY[1]);
        
        delta.setTo(x, y);
    }
    
    @Override
    public void passTouchEvent(TouchEventInfo info, boolean passToParent)
    {
        boolean handled = false, consumed = false;
        
        boolean allowHScroll = true, allowVScroll = true;
        if (info != null)
        {
            allowHScroll = info.getAllowHScroll();
            allowVScroll = info.getAllowVScroll();
        }
        
        if (allowHScroll || allowVScroll)
        {
            // Perform scrolling if the child size is more than the scroller size or it is already scrolled (otherwise there is nothing to do)
            Size containerSize = getContainerSize();
            int containerWidth = containerSize.getWidth();
            int containerHeight = containerSize.getHeight();
            Size contentSize = getContentSize();
            int contentWidth = contentSize.getWidth();
            int contentHeight = contentSize.getHeight();
            Point scrollOrigin = getScrollOriginPosition();
            int originX = scrollOrigin.getX(), originY = scrollOrigin.getY();
            
            // Touches are only processed when the content is larger than the container on some
            // axis or the view is away from its origin, so an offset view can still be moved back.
            boolean needToScroll = (contentWidth > containerWidth || contentHeight > containerHeight) ||
                (getScrollX() != originX || getScrollY() != originY);
            if (needToScroll)
            {
                final MotionEvent event = info.getEvent();
                int action = event.getAction();
                switch (action)
                {
                    // Only resets the gesture; the down event is not marked consumed.
                    case MotionEvent.ACTION_DOWN:
                        mIsMoveStarted = false;
                        break;
    
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Momentum starts only if this gesture really scrolled.
                        // mAnimationTimestamp is zeroed so the first frame opens a full decay
                        // window.
                        if (action == MotionEvent.ACTION_UP && mHasMoved && mMomentum != null)
                        {
                            mAnimationTimestamp = 0;
                            Application.runOnMainThread(mAnimator, false);
                        }
                        
                        mHasMoved = false;
                        mIsMoveStarted = false;
                        consumed = true;
                        break;
                            
                    case MotionEvent.ACTION_MOVE:
                        {
                            // Raw screen coordinates are used, so the deltas are not affected by
                            // this view's own scrolling.
                            int x = (int)event.getRawX(), y = (int)event.getRawY();
                            if (!mIsMoveStarted)
                            {
                                mIsMoveStarted = true;
                                mInitialX = x;
                                mInitialY = y;
                                mPrevX = x;
                                mPrevY = y;
                                
                                stopScrollingAnimation();
                            }
                            
                            // The step is previous minus current, so dragging the finger right or
                            // down gives a negative step and scrolls back toward the origin,
                            // making the content follow the finger.
                            int dx = mPrevX - x;
                            int dy = mPrevY - y;
                            // The previous point is updated even while under the threshold, so the
                            // first real scroll is only the last move's step, not the whole
                            // distance travelled.
                            mPrevX = x;
                            mPrevY = y;
                            
                            boolean doScrolling = dx != 0 || dy != 0;
                            if (doScrolling && !mHasMoved)
                            {
                                int incrementX = x - mInitialX;
                                int incrementY = y - mInitialY;
                                // Example: a drag of 20 right and 25 down stays under 30 on both
                                // axes and does not scroll. A drag of 20 right and 40 down passes
                                // the threshold and locks the gesture to vertical; equal distances
                                // pick horizontal.
                                if (Math.abs(incrementX) < FIRST_MOVE_DELTA_THRESHOLD && Math.abs(incrementY) < FIRST_MOVE_DELTA_THRESHOLD)
                                    doScrolling = false;
                                else
                                {
                                    if (Math.abs(incrementX) < Math.abs(incrementY))
                                        mIsHorizontalScrolling = false;
                                    else
                                        mIsHorizontalScrolling = true;
                                }
                            }
                            
                            // Only the locked axis moves, so a diagonal drag scrolls along one
                            // axis.
                            if (mIsHorizontalScrolling)
                                dy = 0;
                            else
                                dx = 0;
                                
                            if (doScrolling)
                            {
                                // Axes the TouchEventInfo forbids are dropped before clamping.
                                if (!allowHScroll) dx = 0;
                                if (!allowVScroll) dy = 0;
                                if (dx != 0 || dy != 0)
                                {
                                    Point delta = new Point(dx, dy);
                                    ensureMovementIsWithinConstraint(delta);
                                    dx = delta.getX();
                                    dy = delta.getY();
                                }
                                doScrolling = dx != 0 || dy != 0;
                                if (doScrolling)
                                {
                                    doScroll(dx, dy);
                                    mHasMoved = true;
                                    // Each axis this view scrolled is switched off in the info
                                    // before it is handed on through passToParent.
                                    if (dx != 0) allowHScroll = false;
                                    if (dy != 0) allowVScroll = false;
                                    
                                    mMomentum = null;
                                    if (dx != 0 || dy != 0)
                                        mMomentum = new Point(dx, dy);
                                    
                                    mInitialX = -1;
                                    mInitialY = -1;
                                }
                            }
                                
                            // A move event counts as handled and consumed only when it caused a
                            // scroll.
                            handled = doScrolling;    
                            consumed = doScrolling;
                        }
                        break;
                }
            }
            if (info != null)
            {
                info.setAllowHScroll(allowHScroll);
                info.setAllowVScroll(allowVScroll);
            }
        }
        
        if (consumed)
            info.setConsumed();
        if (handled)
            info.setHandled();
        
        // The info goes on to passToParent whether or not anything was consumed, carrying the
        // updated axis permissions.
        if (passToParent)
            info.passToParent(this);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // We must have only one child
        View child = getChildView();
        if (child != null)
        {
            int maxAreaWidth = MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingLeft() - this.getPaddingRight();
            maxAreaWidth = Math.max(0, maxAreaWidth);
            int maxAreaWidthMode = MeasureSpec.getMode(widthMeasureSpec);

            int maxAreaHeight = MeasureSpec.getSize(heightMeasureSpec) - this.getPaddingTop() - this.getPaddingBottom();
            maxAreaHeight = Math.max(0, maxAreaHeight);
            int maxAreaHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        
            int contentWidth = 0;
            int contentHeight = 0;
            // The first measure is never EXACTLY because if we do so there's no point of scrolling as it will be always fit the container: 
            //  even if child really wants to be larger we just ignore this fact.
            if (!mScrollingDisabled)
            {
                boolean useExtraMeasure = false;
                // With horizontal scrolling disabled, the child is held to the available width and
                // only grows vertically. Passing the UNSPECIFIED constant as a whole spec gives an
                // unspecified spec of size 0.
                if (mHorizontalScrollingDisabled)
                    child.measure(MeasureSpec.makeMeasureSpec(maxAreaWidth, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
                else
                    child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                contentWidth = child.getMeasuredWidth();
                contentHeight = child.getMeasuredHeight();
                
                // Example: an exact 400 by 600 and a child measuring 300 by 1000 give content of
                // 400 by 1000. The child is then measured again at exactly that size, so it fills
                // the width and scrolls vertically.
                if (maxAreaWidthMode == MeasureSpec.EXACTLY && contentWidth < maxAreaWidth)
                {
                    contentWidth = maxAreaWidth;
                    useExtraMeasure = true;
                }
                if (maxAreaHeightMode == MeasureSpec.EXACTLY && contentHeight < maxAreaHeight)
                {
                    contentHeight = maxAreaHeight;
                    useExtraMeasure = true;
                }
                if (useExtraMeasure)
                {
                    // A smaller child is stretched to fill the exact size requested by the parent
                    int uniqueWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
                    int uniqueHeightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
                    child.measure(uniqueWidthSpec, uniqueHeightSpec);
                }
            }
            else
            {
                // Without scrolling the child is measured with our own constraints (minus padding)
                int uniqueWidthSpec = MeasureSpec.makeMeasureSpec(maxAreaWidth, maxAreaWidthMode); 
                int uniqueHeightSpec = MeasureSpec.makeMeasureSpec(maxAreaHeight, maxAreaHeightMode); 
                child.measure(uniqueWidthSpec, uniqueHeightSpec);
                contentWidth = child.getMeasuredWidth();
                contentHeight = child.getMeasuredHeight();
            }
            
            // The child is placed at the padding corner with the content size, even when that is
            // larger than this view; the overflow is what scrolling reveals.
            AbsLayoutParams.setViewLayoutParamsToRect(child, getPaddingLeft(), getPaddingTop(), contentWidth, contentHeight);
            
            // EXACTLY keeps the available size, AT_MOST shrinks to smaller content, and
            // UNSPECIFIED takes the content size; padding is added back afterwards.
            int measuredWidth = maxAreaWidth;
            if (maxAreaWidthMode == MeasureSpec.AT_MOST)
                measuredWidth = Math.min(contentWidth, maxAreaWidth);
            else if (maxAreaWidthMode != MeasureSpec.EXACTLY) // UNSPECIFIED
                measuredWidth = contentWidth;
            
            int measuredHeight = maxAreaHeight;
            if (maxAreaHeightMode == MeasureSpec.AT_MOST)
                measuredHeight = Math.min(contentHeight, maxAreaHeight);
            else if (maxAreaHeightMode != MeasureSpec.EXACTLY) // UNSPECIFIED
                measuredHeight = contentHeight;
            
            setMeasuredDimension(
                measuredWidth + this.getPaddingLeft() + this.getPaddingRight(),
                measuredHeight + this.getPaddingTop() + this.getPaddingBottom());
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops pending frames so the animation does not keep scrolling a detached view.
        stopScrollingAnimation();
        super.onDetachedFromWindow();
    }

    private class ScrollingAnimator implements Runnable
    {
        @Override
        public void run()
        {
            // A detached or hidden view ends the animation, because nothing posts it again.
            if (mMomentum == null || getParent() == null || getVisibility() != View.VISIBLE)
                return;
            
            if (mAnimationTimestamp == 0)
            {
                Date dt = new Date();
                mAnimationTimestamp = dt.getTime();
            }
            // Momentum is clamped in place, so at an edge the blocked axis stays 0 for the rest of
            // the animation.
            ensureMovementIsWithinConstraint(mMomentum);
            if (mMomentum.getX() != 0 || mMomentum.getY() != 0)
            {
                doScroll(mMomentum.getX(), mMomentum.getY());
                
                Date dt = new Date();
                long timestamp = dt.getTime();
                // Each frame scrolls by the same step until more than 150 ms have passed since the
                // window began. The step is then halved with integer division, for example 12, 6,
                // 3, 1, 0, and the next frame opens a new window.
                if (timestamp - mAnimationTimestamp > 150)
                {
                    mAnimationTimestamp = 0;
                    mMomentum.setTo(mMomentum.getX() / 2, mMomentum.getY() / 2);
                }
                
                // The runnable is posted again every 35 ms until the step reaches 0. Halving down
                // to 0 ends the animation without reaching the end-of-content check.
                if (mMomentum.getX() != 0 || mMomentum.getY() != 0)
                    Application.runOnMainThreadWithDelay(mAnimator, 35);
            }
            else
            {
                // Reached only when the clamped step is already 0 on entry, meaning an edge
                // stopped the animation. Example: content height 2000 and container height 800
                // give dy 1200, so a scrollY of 1200 or more calls onEndOfContent. The check uses
                // the raw scrollY, not the scroll origin.
                Point pos = getCurrentScrollPosition();
                int dy = getContentSize().getHeight() - getContainerSize().getHeight();
                if (dy >= 0)
                {
                    if (pos.getY() >= dy)
                    {
                        if (mListener != null)
                            mListener.onEndOfContent();
                    }
                }
            }
        }
    }
}
