package com.obvavia.longrange.forms;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.Application;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Size;
import com.obvavia.runtime.Forms;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.ScrollingView;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Container element whose inner view is a scrollable ContainerView. The native side lays out the
 * children and reports the content size and grid lines, and child views are kept in z-index order.
 */
public final class LRContainer extends LRElement {

	private final int BIT_HASINVOKEDAFTERLAYOUT; //* Bit flag index for whether the layout has taken place for the first time (since visualise) */


	public LRContainer() {
		super();

		// Index of the element flag that visualise clears and the first following onLayout sets,
		// so afterLayout runs once per visualise.
		BIT_HASINVOKEDAFTERLAYOUT = 0;

		Context context = getContext();
		setInnerView(new ContainerView(context));
	}

	private FormInfo mFormInfo;

	/**
	 * Only the top-level form gets a FormInfo, created on first call; any other container gets
	 * null.
	 */
	public FormInfo formInfo() {
		if (isTopLevelForm()) {
			if (mFormInfo == null) 
				mFormInfo = new FormInfo(); 
			return mFormInfo;
		}
		return null;
	}

	protected ContainerView view() {
		return (ContainerView)getInnerView();
	}

	/**
	 * addChild detaches the view and reinserts it, so calling this for an existing child moves it
	 * to its new z-index slot.
	 */
	@Override
	protected void reflectZIndexOfChild(LRElement child) {
		addChild(child);
	};


	private class ContainerView extends ScrollingView
	{
		private final Size mBodySizeForScrollingPurpose = new Size();
		private ArrayList<View> mGridLineCache;
		private boolean mPressed;
		private boolean mAllowZoom = false;
		private ScaleGestureDetector mScaleGestureDetector;
		private float mScaleFactor = 1.0f;
		private boolean mInScaling = false;
		private float mScrollRestX, mScrollRestY;

		public ContainerView(Context context) {
			super(context);
		}

		public void setPressed(boolean pressed) {
			mPressed = pressed;
		}

		public boolean isPressed() {
			return mPressed;
		}

		public Size getContentSize() {
			return mBodySizeForScrollingPurpose;
		}

		// The scroll extent is in zoomed pixels and this body scrolls in its own, unzoomed ones:
		// positions are handed out zoomed and deltas unzoomed, the remainder kept for the next one.
		@Override
		public Point getCurrentScrollPosition() {
			return new Point(Math.round(getScrollX() * mScaleFactor), Math.round(getScrollY() * mScaleFactor));
		}

		@Override
		protected void doScroll(int deltaX, int deltaY) {
			mScrollRestX += deltaX / mScaleFactor;
			mScrollRestY += deltaY / mScaleFactor;
			scrollBy((int)mScrollRestX, (int)mScrollRestY);
			mScrollRestX -= (int)mScrollRestX;
			mScrollRestY -= (int)mScrollRestY;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Size size = Size.fromMeasureSpec(widthMeasureSpec, heightMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			// Don't lay out the elements if we have no size
			// or if we don't have a peer yet
			if (!size.hasZeroArea() && LRContainer.this.peer() != 0) {

				// For running OBVAVIA native code - i.e. dimensions to be specified in DP
				int widthDp =  (int)Application.convertPixelToDp(size.getWidth());
				int heightDp = (int)Application.convertPixelToDp(size.getHeight());

				Object[] layoutResult = _layoutElements(LRContainer.this.peer(), widthDp, heightDp);
				// Alias, not a copy: the content size is written straight into the field that
				// getContentSize returns for scrolling.
				Size sizeReturnedFromRunObvavia = mBodySizeForScrollingPurpose;
				// If the result has fewer than two entries, the content size from the previous
				// pass is kept.
				getContentSizeFromLayoutResult(sizeReturnedFromRunObvavia, layoutResult);

				int contentWidth = sizeReturnedFromRunObvavia.getWidth();
				int contentHeight = sizeReturnedFromRunObvavia.getHeight();

				// Handle gridlines - they are visual representations that we need to manage in relation to their position - so we do that here.
				if (layoutResult.length > 2) {
					if (mGridLineCache == null)
						mGridLineCache = new ArrayList<View>();
				}
				handleGridLinesFromLayoutResult(layoutResult, 2, this, mGridLineCache);

				// For Android measurement - i.e. pixels
				if (widthMode != MeasureSpec.EXACTLY) {
					int width;
					switch (widthMode) {
					default:
					// UNSPECIFIED and any unknown mode take the content width; AT_MOST caps it,
					// e.g. 300 offered and 450 content gives 300.
					case MeasureSpec.UNSPECIFIED:
						width = contentWidth;
						break;
					case MeasureSpec.AT_MOST:
						width = Math.min(size.getWidth(), contentWidth);
						break;
					}
					size.setWidth(width);
				}
				if (heightMode != MeasureSpec.EXACTLY) {
					int height;
					switch (heightMode) {
					default:
					case MeasureSpec.UNSPECIFIED:
						height = contentHeight;
						break;
					case MeasureSpec.AT_MOST:
						height = Math.min(size.getHeight(), contentHeight);
						break;
					}
					size.setHeight(height);
				}
				
				// The measured size was already taken from contentWidth and contentHeight, so
				// padding and zoom change only the scroll extent, e.g. 400x800 content at scale
				// 1.5 becomes 600x1200.
				applyExtraPaddingToSize(mBodySizeForScrollingPurpose);

				if (mAllowZoom) {
					mBodySizeForScrollingPurpose.setTo(
							(int)(mBodySizeForScrollingPurpose.getWidth() * mScaleFactor),
							(int)(mBodySizeForScrollingPurpose.getHeight() * mScaleFactor));
				}
			}

			setMeasuredDimension(size.getWidth(), size.getHeight());
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

			// Children are placed from their own layout params only once the view has a non-zero
			// measured size.
			if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
				int count = getChildCount();
				for (int i = 0; i < count; i++) {
					View child = getChildAt(i);
					AbsLayoutParams.layoutViewWithCurrentParams(child);
				}
			}

			// Callback to signal that first layout has been achieved
			{
				boolean firstLayoutHasBeenHandled = isFlagOn(BIT_HASINVOKEDAFTERLAYOUT);
				if (!firstLayoutHasBeenHandled) {
					setFlag(true, BIT_HASINVOKEDAFTERLAYOUT);
					afterLayout();
				}
			}

			// Handle any scrolling if the content expands - but clip it back to the content.
			{
				Size contentSize = getContentSize();
				Size containerSize = getContainerSize();

				// If the content left past the scroll offset is shorter than the container, scroll
				// back by the shortfall, never below 0. E.g. content 1000, scrollY 700, container
				// 500: 300 - 500 = -200, so scrollY becomes 500. All in zoomed pixels; scrollTo
				// takes unzoomed ones.
				Point scroll = getCurrentScrollPosition();
				int differenceScrolledWidth = contentSize.getWidth() - scroll.getX();
				int differenceScrolledHeight = contentSize.getHeight() - scroll.getY();

				int x = (differenceScrolledWidth - containerSize.getWidth() < 0) ?
						(differenceScrolledWidth - containerSize.getWidth()) : 0;
						int y = (differenceScrolledHeight - containerSize.getHeight() < 0) ?
						(differenceScrolledHeight - containerSize.getHeight()) : 0;

						if (x != 0 || y != 0) {
							x = scroll.getX() + x;
							y = scroll.getY() + y;
							if (x < 0)
								x = 0;
							if (y < 0)
								y = 0;
							scrollTo((int)(x / mScaleFactor), (int)(y / mScaleFactor));
						}
			}
		}

		/**
		 * Converts the first two entries from dp to pixels. Returns false and leaves pixelSize
		 * untouched for a null or shorter result.
		 */
		private boolean getContentSizeFromLayoutResult(Size pixelSize, Object[] layoutResult) {
			boolean resultHasSize = false;
			if (layoutResult != null && layoutResult.length >= 2) { // Need at least 2 elements for the size
				resultHasSize = true;
				// convert to pixels for display purposes
				pixelSize.setWidth((int)Application.convertDpToPixel((Integer)layoutResult[0]));
				pixelSize.setHeight((int)Application.convertDpToPixel((Integer)layoutResult[1]));
			}
			return resultHasSize;
		}

		@Override		
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// With zoom on, every event feeds the scale detector first. Events during scaling, for
			// 500 ms after it ends, or with several pointers are consumed here and never reach
			// children.
			if (mAllowZoom) {
				mScaleGestureDetector.onTouchEvent(ev);
				// Don't pass event down if we are in scaling
				if (mInScaling || (ev.getPointerCount() > 1)) { // If we have more than one touch event, leave the scaling alone and don't pass down the event.
					return true;
				}
			}
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public void passTouchEvent(ViewHandlingTouchEvent.TouchEventInfo touchEventInfo, boolean forceAllowXYAxisMovement) {
			if (getInteractionEnabled()) {
				// Scroll handling always gets false; the caller's flag goes only to
				// handleTouchEvent. Nothing happens while interaction is disabled.
				super.passTouchEvent(touchEventInfo, false);
				handleTouchEvent(touchEventInfo, forceAllowXYAxisMovement);
			}
		}
		
		public void setAllowZoom(boolean allowZoom) {
			mAllowZoom = allowZoom;
			if (allowZoom) {
				mScaleGestureDetector = new ScaleGestureDetector(getContext(),
						new ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						mInScaling = true;
						// The factor accumulates across gestures and is clamped to 1.0 to 2.0,
						// e.g. 1.8 * 1.5 = 2.7 becomes 2.0. Pivot 0,0 scales from the top-left
						// corner.
						mScaleFactor *= detector.getScaleFactor();
						// Don't let the object get too small or too large.
						mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 2.0f));
						setScaleX(mScaleFactor);
						setScaleY(mScaleFactor);
						setPivotX(0);
						setPivotY(0);

						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						mInScaling = true;
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						// Re-measuring makes the scaled content size take effect.
						requestLayout();
						Application.runOnMainThreadWithDelay(new Runnable() {

							@Override
							public void run() {
								mInScaling = false;
							}
						}, 500);
					}
				});
			} else {
				mScaleGestureDetector = null;
			}
		}
	}

	public boolean isTopLevelForm() {
		return _isForm(peer());
	}

	public boolean fireOnSizeChange() {
		if (hasPeer()) {
			return _onSizeChange(peer());
		}
		else {
			return false;
		}
	}

	static public class FormInfo {
		public int focusRequest;
		public LRElement focusRequestTarget;
	}

	/**
	 * Bounds are stored in the layout params and applied in onLayout; this does not sort by
	 * z-index.
	 */
	public void addchild(View child, int left, int top, int right, int bottom) {
		child.setLayoutParams(AbsLayoutParams.fromBounds(left, top, right, bottom));
		view().addView(child);
	}

	public void removechild(View child) {
		view().removeView(child);
	}


	/**
	 * 
	 * @param layoutResult :{ w, h, [x1, y1, x2, y2, color]... }
	 * 
	 * @param startIndex : should be 2 if size is {w, h}, should be 0 otherwise.
	 * @param parent : the view group the grid line views are added to
	 * @param gridLineCache : the grid line views currently in use
	 * @return TRUE if a successful grid line result was handled.
	 */
	public static boolean handleGridLinesFromLayoutResult(Object[] layoutResult, int startIndex,
			ViewGroup parent, ArrayList<View> gridLineCache) {

		boolean gridLineResultHandled = false;
		// Resizes the cache to one view per entry from startIndex on, adding new views to parent
		// or removing from the front. Nothing happens when gridLineCache is null. E.g. cache of 3,
		// length 6, start 2 needs 4, so one view is added.
		boolean handleLayoutResults = layoutResult != null && layoutResult.length > startIndex;
		if (gridLineCache != null) {
			int newRequiredCount = (handleLayoutResults) ? layoutResult.length - startIndex : 0;
			int viewCountDelta = newRequiredCount - gridLineCache.size();
			// Maintain the number of views 
			if (viewCountDelta > 0) {
				// Add views if needed
				for (int i = 0; i < viewCountDelta; i++) {
					View view = new View(parent.getContext());
					gridLineCache.add(view);
					parent.addView(view);
				}
			}
			else if (viewCountDelta < 0) {
				// Remove views if needed
				int amountToRemove = -viewCountDelta;
				Iterator<View> iterator = gridLineCache.iterator();
				int counter = amountToRemove;
				while (counter-- > 0 && iterator.hasNext()) {
					View v = iterator.next();
					UIUtil.removeViewFromParent(v);
					iterator.remove();
				}
			}
			if (handleLayoutResults) {
				int currentViewIndex = 0;
				for (int i = startIndex; i < layoutResult.length; i++) {
					Object[] gridLine = (Object[])layoutResult[i];

					// Entries not of length 5 are skipped but still counted when sizing the cache,
					// so their views keep their previous params.
					if (gridLine.length == 5) {
						int x1 = (int)Application.convertDpToPixel((Integer)gridLine[0]);
						int y1 = (int)Application.convertDpToPixel((Integer)gridLine[1]);
						int x2 = (int)Application.convertDpToPixel((Integer)gridLine[2]);
						int y2 = (int)Application.convertDpToPixel((Integer)gridLine[3]);
						int backgroundColor = (Integer)gridLine[4];

						AbsLayoutParams layoutParams = AbsLayoutParams.fromBounds(x1, y1, x2, y2);

						View currentView = gridLineCache.get(currentViewIndex++);
						currentView.setLayoutParams(layoutParams);

						currentView.setBackgroundColor(backgroundColor);
						gridLineResultHandled = true;
					}
					
				}
			}
		}
		return gridLineResultHandled;
	}

	/**
	 * Inserts just above the topmost existing element whose z-index is less than or equal to the
	 * child's, so equal z-indexes keep insertion order. Views that are not elements, such as grid
	 * lines, are passed over.
	 */
	private void addChild(LRElement child) {
		View view = child.getOuterView();

		int numberOfChildViews = view().getChildCount();
		int insertAt = -1;
		
		int zIndex = child.getZIndex();
		
		// A view can have only one parent, so it is detached before being added here.
		if (view.getParent() != null) {
			UIUtil.removeViewFromParent(view);
		}

		// step through and find the z-index to insert at.
		for (int i = numberOfChildViews - 1; i >= 0; i--) {
			View existingChild = view().getChildAt(i);
			if ((existingChild instanceof ElementViewInterface)) {
				int existingChildZIndex = ((ElementViewInterface)existingChild).getOwner().getZIndex();
				if (zIndex >= existingChildZIndex) {
					insertAt = i;
					break;
				}
			}
		}

		// Insert/move the element according to its z-index 
		if (++insertAt >= numberOfChildViews) {
			view().addView(view);
		}
		else {
			view().addView(view, insertAt);
		}
	}
	
	@Override
	protected void visualise() {

		super.visualise();

		// Finally flag that we have not called the callback
		setFlag(false, BIT_HASINVOKEDAFTERLAYOUT);
	}

	@Override
	protected void afterLayout() {
		super.afterLayout();
		visualiseElementFocus();
	}

	private void visualiseElementFocus() {
		if (isTopLevelForm()) {
			// The request is consumed once, cleared before acting. 1 clears focus from the focused
			// element's views; 2 and 3 focus the target, passing the element focused when editing
			// was last finalised.
			FormInfo formInfo = formInfo();
			int focusRequest = formInfo.focusRequest;
			LRElement focusRequestTarget = formInfo.focusRequestTarget;

			formInfo.focusRequest = 0;
			formInfo.focusRequestTarget = null;

			switch (focusRequest) {
			default:
			case 0:
				// No request
				break;
			case 1:
				{
					LRElement element = _elementWithFocus(peer());
					if (element != null) {
						element.getInnerView().clearFocus();	// The inner view gets focus based on its nature
						element.getOuterView().clearFocus();	// The outer view / cell might hold focus as well
					}
				}
				break;
			case 2:
			case 3:
				// Move focus to the requested element
				if (focusRequestTarget != null) {
					focusRequestTarget.requestFocus(mPreviousFocusedElement);
				}
				break;
			}
		}
	}

	private LRElement mPreviousFocusedElement;
	@Override
	protected void finaliseEditing() {
		// Kept for a later focus request of 2 or 3.
		mPreviousFocusedElement = _elementWithFocus(peer());
	}

	protected void NI_addChild(LRElement child) {
		addChild(child);
	}

	protected void NI_removeChild(LRElement child) {
		View view = child.getOuterView();
		if (view != null) {
			view().removeView(view);
		}
	}

	protected void NI_setAllowZoom(boolean allowZoom) {
		view().setAllowZoom(allowZoom);
	}

	@Override
	public Size calculatePreferredSize(int widthSpec, int heightSpec) {
		return null;
	}

	// Return: {w, h, X1, Y1, X2, Y2, C}...
	private Object[] _layoutElements(long thisHandle, int containerWidth, int containerHeight) { return Forms.layoutElements(thisHandle, containerWidth, containerHeight); }

	private LRElement _elementWithFocus(long thisHandle) { return Forms.elementWithFocus(thisHandle); }
	private boolean _isForm(long thisHandle) { return NativeRuntime.getBoolean(thisHandle, "isForm"); }
	private boolean _onSizeChange(long thisHandle) { return Forms.onSizeChange(thisHandle); }
}
