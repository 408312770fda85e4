package com.obvavia.longrange.forms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.Application;
import com.obvavia.runtime.Forms;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Activity;
import com.obvavia.ui.ScrollingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The first form of app.json, opened by the app's start: code, photo, place, page from top to bottom. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-xhdpi")
public class FormTest {

	private ActivityController<Activity> app;
	private LRContainer form;
	private ScrollingView body;

	@Before
	public void start() {
		app = Robolectric.buildActivity(Activity.class).setup();
		shadowOf(getMainLooper()).idle();
		form = (LRContainer)NativeRuntime.object(Forms.form());
		body = (ScrollingView)form.getInnerView();
	}

	private static long handle(String name) {
		return Forms.element(name).peer();
	}

	private static int px(int dp) {
		return (int)Application.convertDpToPixel(dp);
	}

	private void relayout() {
		body.requestLayout();
		shadowOf(getMainLooper()).idle();
	}

	private List<LRElement> elementsInViewOrder() {
		List<LRElement> elements = new ArrayList<>();
		for (int i = 0; i < body.getChildCount(); i++)
			if (body.getChildAt(i) instanceof ElementViewInterface)
				elements.add(((ElementViewInterface)body.getChildAt(i)).getOwner());
		return elements;
	}

	@Test
	public void startShowsEachElementAtItsFrame() {
		assertEquals(4, elementsInViewOrder().size());
		for (String name : new String[] {"code", "photo", "place", "page"}) {
			long h = handle(name);
			View view = Forms.element(name).getOuterView();
			assertTrue(view.isShown());
			assertEquals(name, px(NativeRuntime.getInt(h, "x")), view.getLeft());
			assertEquals(name, px(NativeRuntime.getInt(h, "y")), view.getTop());
			assertEquals(name, px(NativeRuntime.getInt(h, "width")), view.getWidth());
			assertEquals(name, px(NativeRuntime.getInt(h, "height")), view.getHeight());
		}
	}

	@Test
	public void closingTheAppFinalisesAndDisposesEveryElement() {
		long place = handle("place");
		app.destroy();
		assertFalse(NativeRuntime.exists(form.peer()));
		assertFalse(NativeRuntime.exists(place));
	}

	@Test
	public void actionsShowAsSquareButtonsRightOfTheInnerView() {
		LRElement code = Forms.element("code");
		code.setActions(new ActionItem(1, android.R.drawable.ic_menu_camera, 1), new ActionItem(2, android.R.drawable.ic_menu_close_clear_cancel, 1));
		shadowOf(getMainLooper()).idle();
		ViewGroup outer = (ViewGroup)code.getOuterView();
		int height = px(48);
		assertEquals(px(288) - 2 * height, code.getInnerView().getWidth());
		assertEquals(px(288) - height, outer.getChildAt(2).getLeft());
		assertEquals(height, outer.getChildAt(2).getWidth());
		code.setActions();
		shadowOf(getMainLooper()).idle();
		assertEquals(px(288), code.getInnerView().getWidth());
	}

	@Test
	public void gridLinesShowInTheirColoursAtTheirBounds() {
		List<View> lines = new ArrayList<>();
		for (int i = 0; i < body.getChildCount(); i++)
			if (!(body.getChildAt(i) instanceof ElementViewInterface))
				lines.add(body.getChildAt(i));
		assertEquals(3, lines.size());
		View first = lines.get(0);
		assertEquals(0xFF90A4AE, ((ColorDrawable)first.getBackground()).getColor());
		assertEquals(px(16), first.getLeft());
		assertEquals(px(72), first.getTop());
		assertEquals(px(304), first.getRight());
		assertEquals(px(73), first.getBottom());

		NativeRuntime.set(Forms.form(), "gridLines", new Object[] {new Object[] {0, 10, 100, 12, 0xFF00FF00}});
		relayout();
		View only = null;
		for (int i = 0; i < body.getChildCount(); i++)
			if (!(body.getChildAt(i) instanceof ElementViewInterface)) {
				assertNull("one line is left", only);
				only = body.getChildAt(i);
			}
		assertEquals(0xFF00FF00, ((ColorDrawable)only.getBackground()).getColor());
		assertEquals(px(2), only.getHeight());
	}

	@Test
	public void childrenStayInZIndexOrder() {
		LRElement code = Forms.element("code"), photo = Forms.element("photo");
		LRElement place = Forms.element("place"), page = Forms.element("page");
		page.NI_updatePropertyZIndex(0);
		assertEquals(List.of(page, code, photo, place), elementsInViewOrder());
		code.NI_updatePropertyZIndex(5);
		assertEquals(List.of(page, photo, place, code), elementsInViewOrder());
		// An equal z-index goes above the ones already there.
		page.NI_updatePropertyZIndex(1);
		assertEquals(List.of(photo, place, page, code), elementsInViewOrder());
	}

	@Test
	public void scrollsWhenContentOutgrowsTheScreenAndBackWhenItShrinks() {
		long page = handle("page");
		NativeRuntime.set(page, "height", 2000);
		NativeRuntime.set(handle("place"), "height", 0);
		relayout();
		assertEquals(0, Forms.element("place").getOuterView().getHeight());
		int contentHeight = px(328 + 2000);
		assertEquals(contentHeight, body.getContentSize().getHeight());

		drag(px(100), px(400), px(100), px(100));
		int scrolled = body.getScrollY();
		assertTrue("dragged " + scrolled, scrolled > px(200));
		body.scrollTo(0, contentHeight - body.getContainerSize().getHeight());

		NativeRuntime.set(page, "height", 300);
		relayout();
		assertEquals(px(328 + 300) - body.getContainerSize().getHeight(), body.getScrollY());
		NativeRuntime.set(page, "height", 10);
		relayout();
		assertEquals(0, body.getScrollY());
	}

	@Test
	public void zoomedFormScrollsWithTheFingerToTheEndOfItsContent() {
		NativeRuntime.set(handle("page"), "height", 2000);
		relayout();
		for (int i = 0; i < 3; i++)
			pinch(px(150), px(310));
		assertEquals(2f, body.getScaleY(), 0f);
		View page = Forms.element("page").getOuterView();
		int top = windowY(page);
		drag(px(100), px(400), px(100), px(250));
		// The first step of ten only starts the drag.
		assertEquals(top - px(135), windowY(page));
		for (int i = 0; i < 20; i++)
			drag(px(100), px(400), px(100), px(50));
		int end = windowY(body) + body.getHeight();
		assertEquals(end, windowY(page) + 2 * page.getHeight());
		pinch(px(300), px(150));
		pinch(px(300), px(150));
		assertEquals(1f, body.getScaleY(), 0f);
		assertEquals(end, windowY(page) + page.getHeight());
	}

	private static int windowY(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at[1];
	}

	private void drag(int x, int fromY, int toX, int toY) {
		long t = SystemClock.uptimeMillis();
		body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++)
			body.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, fromY + (toY - fromY) * i / 10, 0));
		body.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_CANCEL, toX, toY, 0));
	}

	@Test
	public void focusMovesToTheRequestedElementAndIsCleared() {
		LRElement page = Forms.element("page");
		page.getInnerView().setFocusable(true);
		// Clearing gives the focus to the first focusable view, which is above page.
		Forms.element("code").getInnerView().setFocusable(true);
		Forms.requestFocus(form, 2, page);
		shadowOf(getMainLooper()).idle();
		assertTrue(page.getInnerView().isFocused());
		assertEquals("the request is consumed", 0, form.formInfo().focusRequest);

		Forms.requestFocus(form, 1, null);
		shadowOf(getMainLooper()).idle();
		assertFalse(page.getInnerView().isFocused());
	}

	@Test
	public void pinchZoomsTheFormBetweenOneAndTwoTimes() {
		pinch(px(200), px(300));
		float scale = body.getScaleX();
		assertTrue("zoomed to " + scale, scale > 1.2f && scale < 2f);
		pinch(px(180), px(310));
		pinch(px(180), px(310));
		assertEquals(2f, body.getScaleX(), 0f);
		pinch(px(300), px(180));
		pinch(px(300), px(180));
		assertEquals(1f, body.getScaleX(), 0f);
	}

	private void pinch(int fromSpan, int toSpan) {
		long t = SystemClock.uptimeMillis();
		int cx = px(150), cy = px(150);
		body.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, 0));
		body.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
		for (int i = 1; i <= 10; i++)
			body.dispatchTouchEvent(event(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 10));
		body.dispatchTouchEvent(event(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
		body.dispatchTouchEvent(event(t, t + 310, MotionEvent.ACTION_UP, 1, cx, cy, 0));
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	private static MotionEvent event(long down, long time, int action, int pointers, int cx, int cy, int span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -span / 2f : span / 2f);
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
