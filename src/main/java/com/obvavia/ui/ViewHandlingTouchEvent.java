package com.obvavia.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * A view that takes part in the app's touch handling: a touch is wrapped in a TouchEventInfo and
 * handed from the touched view up through each enclosing ViewHandlingTouchEvent, so that, for
 * example, a drag that starts on an element scrolls the form that holds it.
 */
public interface ViewHandlingTouchEvent {

	void passTouchEvent(TouchEventInfo info, boolean passToParent);

	class TouchEventInfo {
		private final View mView;
		private final MotionEvent mEvent;
		private boolean mAllowHScroll = true;
		private boolean mAllowVScroll = true;
		private boolean mHandled;
		// A down is consumed from the start, so the view it reaches gets the rest of the gesture.
		private boolean mConsumed;

		public TouchEventInfo(View view, MotionEvent event) {
			mView = view;
			mEvent = event;
			mConsumed = isActionDown();
		}

		public MotionEvent getEvent() {
			return mEvent;
		}

		public boolean isActionDown() {
			return mEvent.getActionMasked() == MotionEvent.ACTION_DOWN;
		}

		public boolean isActionUp() {
			return mEvent.getActionMasked() == MotionEvent.ACTION_UP;
		}

		public boolean getAllowHScroll() {
			return mAllowHScroll;
		}

		public void setAllowHScroll(boolean allow) {
			mAllowHScroll = allow;
		}

		public boolean getAllowVScroll() {
			return mAllowVScroll;
		}

		public void setAllowVScroll(boolean allow) {
			mAllowVScroll = allow;
		}

		public boolean isConsumed() {
			return mConsumed;
		}

		public void setConsumed() {
			mConsumed = true;
		}

		public boolean isHandled() {
			return mHandled;
		}

		public void setHandled() {
			mHandled = true;
		}

		/** A monitor of this down's position, or null when this is not a down. */
		public TouchSlopMonitor getTouchSlopMonitorIfActionDown() {
			return isActionDown() ? new TouchSlopMonitor(mView.getContext(), mEvent) : null;
		}

		/** Hands the event to the nearest enclosing ViewHandlingTouchEvent of view, if any. */
		public void passToParent(View view) {
			for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
				if (parent instanceof ViewHandlingTouchEvent) {
					((ViewHandlingTouchEvent)parent).passTouchEvent(this, true);
					return;
				}
			}
		}
	}

	/** Where a gesture went down, to tell a tap from a drag: a tap stays within the touch slop. */
	class TouchSlopMonitor {
		private final float mDownX, mDownY;
		private final int mTouchSlop;

		public TouchSlopMonitor(Context context, MotionEvent down) {
			mDownX = down.getRawX();
			mDownY = down.getRawY();
			mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		public boolean isWithinSlop(MotionEvent event) {
			return Math.abs(event.getRawX() - mDownX) <= mTouchSlop && Math.abs(event.getRawY() - mDownY) <= mTouchSlop;
		}
	}
}
