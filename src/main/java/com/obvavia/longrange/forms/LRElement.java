package com.obvavia.longrange.forms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

import com.obvavia.Application;
import com.obvavia.NativePeer;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Size;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.ui.Activity;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.io.File;

/**
 * An element of a form. The runtime creates it, gives it its handle (setNativePeer), hands it its
 * properties (the NI_updateProperty methods), adds it to its container and drives its life cycle:
 * visualise (show the model), afterLayout (once laid out), finaliseEditing (write edits back to the
 * model) and dispose.
 *
 * Its outer view, which its container places, holds the inner view that a subclass sets, followed
 * on the right by a square image button for each of its actions.
 */
public abstract class LRElement extends NativePeer {

	private final ElementView mOuterView = new ElementView(getContext());
	private View mInnerView;
	private int mFlags;
	private int mZIndex;
	private boolean mInteractionEnabled = true;
	private boolean mVisualised;
	private boolean mDisposed;

	protected Context getContext() {
		return Application.getMainActivity();
	}

	protected Activity getMainActivity() {
		return Application.getMainActivity();
	}

	/** The folder of the app's resource files, which the model names by file name. */
	protected String getResourceFolder() {
		return new File(getContext().getFilesDir(), "resources").getPath();
	}

	public View getOuterView() {
		return mOuterView;
	}

	protected View getInnerView() {
		return mInnerView;
	}

	protected void setInnerView(View view) {
		if (mInnerView != null)
			mOuterView.removeView(mInnerView);
		mInnerView = view;
		UIUtil.removeViewFromParent(view);
		mOuterView.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected void setActions(ActionItem... actions) {
		while (mOuterView.getChildCount() > 1)
			mOuterView.removeViewAt(1);
		for (final ActionItem action : actions) {
			ImageButton button = new ImageButton(getContext());
			button.setImageResource(action.getImageResId());
			button.setEnabled(mInnerView.isEnabled());
			button.setOnClickListener(v -> {
				if (getInteractionEnabled())
					onActionSelected(action);
			});
			mOuterView.addView(button);
		}
	}

	protected void setInnerViewAndActions(View view, ActionItem... actions) {
		setInnerView(view);
		setActions(actions);
	}

	/** One of the element's actions was clicked. */
	protected void onActionSelected(ActionItem action) {
	}

	/** Bit flags that subclasses keep; bit is the index (0 to 31). */
	protected boolean isFlagOn(int bit) {
		return (mFlags & (1 << bit)) != 0;
	}

	protected void setFlag(boolean on, int bit) {
		if (on)
			mFlags |= 1 << bit;
		else
			mFlags &= ~(1 << bit);
	}

	public int getZIndex() {
		return mZIndex;
	}

	public boolean getInteractionEnabled() {
		return mInteractionEnabled;
	}

	public void setInteractionEnabled(boolean enabled) {
		mInteractionEnabled = enabled;
	}

	/** Whether a user may act on it now: shown, not disposed, interactive and enabled. */
	protected boolean isReadyForUserInteraction() {
		return mVisualised && !mDisposed && mInteractionEnabled && mInnerView.isEnabled();
	}

	/** Whether its outer view is off the screen (removed, or disposed). */
	protected boolean isDetached() {
		return mDisposed || !mOuterView.isAttachedToWindow();
	}

	protected void setPropertyDisabled(boolean disabled) {
		mInnerView.setEnabled(!disabled);
		for (int i = 1; i < mOuterView.getChildCount(); i++)
			mOuterView.getChildAt(i).setEnabled(!disabled);
	}

	protected void setPropertyHorizontalAlignment(HorizontalAlignment alignment) {
	}

	protected void setPropertyVerticalAlignment(VerticalAlignment alignment) {
	}

	protected void NI_updatePropertyZIndex(int zIndex) {
		mZIndex = zIndex;
		LRElement parent = getParentElement();
		if (parent != null)
			parent.reflectZIndexOfChild(this);
	}

	protected void NI_updatePropertyDisabled(boolean disabled) {
		setPropertyDisabled(disabled);
	}

	protected void NI_updatePropertyInteractionEnabled(boolean enabled) {
		setInteractionEnabled(enabled);
	}

	/** 0 left, 1 center, 2 right. */
	protected void NI_updatePropertyHorizontalAlignment(int alignment) {
		setPropertyHorizontalAlignment(HorizontalAlignment.values()[alignment]);
	}

	/** 0 top, 1 middle, 2 bottom. */
	protected void NI_updatePropertyVerticalAlignment(int alignment) {
		setPropertyVerticalAlignment(VerticalAlignment.values()[alignment]);
	}

	/** A container moves the child's view to the place of its z-index. */
	protected void reflectZIndexOfChild(LRElement child) {
	}

	/** The element whose view holds this one's, or null. */
	private LRElement getParentElement() {
		for (ViewParent parent = mOuterView.getParent(); parent != null; parent = parent.getParent())
			if (parent instanceof ElementViewInterface)
				return ((ElementViewInterface)parent).getOwner();
		return null;
	}

	/** Shows the model. */
	protected void visualise() {
		mVisualised = true;
	}

	/** Called once laid out after visualise. */
	protected void afterLayout() {
	}

	/** Writes what the user edited back to the model. */
	protected void finaliseEditing() {
	}

	protected void dispose() {
		mDisposed = true;
		UIUtil.removeViewFromParent(mOuterView);
	}

	/** The size the element would take in the given area, or null to leave it to the runtime. */
	public Size calculatePreferredSize(int width, int height) {
		return null;
	}

	/** Adds the inner view's padding to a content size. */
	protected void applyExtraPaddingToSize(Size size) {
		size.setTo(size.getWidth() + mInnerView.getPaddingLeft() + mInnerView.getPaddingRight(),
				size.getHeight() + mInnerView.getPaddingTop() + mInnerView.getPaddingBottom());
	}

	public boolean isInNextFocusSequence() {
		return false;
	}

	/** Moves the focus to this element; from is the element that had it. */
	public void requestFocus(LRElement from) {
		mInnerView.requestFocus();
	}

	/** Passes a touch on the element up to the element that holds it (e.g. to scroll the form). */
	protected void handleTouchEvent(ViewHandlingTouchEvent.TouchEventInfo info, boolean thisViewIsHit) {
		if (!mDisposed)
			info.passToParent(mOuterView);
	}

	/** Whether the gesture is a tap: an up still within the touch slop of its down. */
	protected boolean isClick(ViewHandlingTouchEvent.TouchEventInfo info, ViewHandlingTouchEvent.TouchSlopMonitor downMonitor) {
		return downMonitor != null && info.isActionUp() && downMonitor.isWithinSlop(info.getEvent());
	}

	private class ElementView extends ViewGroup implements ElementViewInterface {

		ElementView(Context context) {
			super(context);
		}

		@Override
		public LRElement getOwner() {
			return LRElement.this;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int actionsWidth = (getChildCount() - 1) * height;
			int innerWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - actionsWidth);
			mInnerView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
			setMeasuredDimension(resolveSize(mInnerView.getMeasuredWidth() + actionsWidth, widthMeasureSpec),
					resolveSize(mInnerView.getMeasuredHeight(), heightMeasureSpec));
		}

		/** Measures as it lays out, since a container places its children without measuring them. */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int height = b - t;
			int x = r - l;
			for (int i = getChildCount() - 1; i >= 1; i--) {
				x = Math.max(0, x - height);
				layoutChild(getChildAt(i), x, height, height);
			}
			layoutChild(mInnerView, 0, x, height);
		}

		private void layoutChild(View child, int x, int width, int height) {
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + width, height);
		}
	}
}
