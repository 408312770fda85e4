/*
 * Robolectric tests for the ui widgets: each test gets a fresh Activity from start(), then drives
 * its lifecycle, pushes view controllers, or places Toolbar, ScrollingView,
 * LinearLayoutWithWrapping and PrinterView in the activity's content and checks positions and
 * callbacks. Views must be measured and laid out before positions are read, either by the layout
 * helper or by idling the main looper after adding them. Action IDs from both Screen and the
 * toolbar listener collect in the shared actions list. Notification observers are registered
 * globally by name.
 */
package com.obvavia.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.Notification;
import com.obvavia.NotificationObserver;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.SysBackButtonNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	private Activity activity;
	/**
	 * Holds IDs in the order they are reported; tests compare whole lists, so any extra action
	 * fails them. JUnit makes a new instance per test, so the list starts empty each time.
	 */
	private final List<Integer> actions = new ArrayList<>();

	private ActivityController<Activity> controller;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so the later
		// pause().resume() begins from a resumed state.
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
	}

	@Test
	public void activityPassesOnPauseResumeResultsAndNewIntents() {
		List<String> seen = new ArrayList<>();
		// One observer records both names, so the order in seen is the order the notifications
		// arrived, with no looper idling needed.
		NotificationObserver observer = (name, arg) -> seen.add(name);
		Notification.addObserver("LnsApplicationPaused", observer);
		Notification.addObserver("LnsApplicationResumed", observer);
		controller.pause().resume();
		assertEquals(List.of("LnsApplicationPaused", "LnsApplicationResumed"), seen);

		Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		// seen already holds two names, so the intent's action is expected at index 2.
		activity.addOnNewIntentListener(intent -> seen.add(intent.getAction()));
		controller.newIntent(tag);
		assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, seen.get(2));

		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		// The listener formats "request:result", so request code 5 with RESULT_OK (-1) gives
		// "5:-1".
		Application.launchActivity(pick, 5, (request, result, data) -> seen.add(request + ":" + result));
		// Robolectric matches pick against the intents the activity started for a result and hands
		// back that request code, so launchActivity must have started it through this activity.
		shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, null);
		assertEquals("5:" + android.app.Activity.RESULT_OK, seen.get(3));
	}

	private static void layout(View view, int width) {
		// Exact width and unbounded height, then layout at the measured height, fix child
		// positions without a looper pass.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, width, view.getMeasuredHeight());
	}

	private class Screen extends ViewController {
		boolean dismissed;

		Screen() {
			// Lets tests see that popping ended the controller.
			setOnDismissListener((vc, info) -> dismissed = true);
		}

		@Override
		protected ActionItemList onGetActions() {
			ActionItemList list = new ActionItemList(new ActionItem[] {new ActionItem(7, android.R.string.ok), new ActionItem(8, android.R.string.cancel)});
			// Hiding action 8 is expected to leave the toolbar with one button.
			list.setActionVisible(8, false);
			return list;
		}

		@Override
		protected void onActionSelected(ActionItem item) {
			actions.add(item.getID());
			// Popping right after recording makes one click both report the action and dismiss the
			// screen.
			popViewController();
		}

		@Override
		protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
			return new TextView(getContext());
		}
	}

	@Test
	public void pushedViewControllerShowsItsActionsAndPopsOnActionOrBack() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The activity's own top view: a pushed controller's view is expected as a second child
		// there, gone again once popped.
		ViewGroup root = (ViewGroup)content.getChildAt(0);
		Screen screen = new Screen();
		activity.pushViewController(screen);
		// Runs work the push queued on the main looper before children are counted.
		shadowOf(getMainLooper()).idle();
		assertEquals(2, root.getChildCount());
		Toolbar toolbar = (Toolbar)((ViewGroup)screen.getView()).getChildAt(0);
		assertEquals("the hidden action has no button", 1, toolbar.getChildCount());
		Button ok = (Button)toolbar.getChildAt(0);
		assertEquals(activity.getString(android.R.string.ok), ok.getText().toString());
		ok.performClick();
		assertEquals(List.of(7), actions);
		assertTrue(screen.dismissed);
		assertEquals(1, root.getChildCount());

		Screen second = new Screen();
		activity.pushViewController(second);
		// This consumer marks every back press handled, so the activity is expected not to pop.
		NotificationObserver consumer = (name, arg) -> ((SysBackButtonNotification)arg.getObject()).setHandled(true);
		Notification.addObserver("LnsSysButtonDown", consumer);
		activity.onBackPressed();
		assertFalse("the app took the back key", second.dismissed);
		// With the consumer gone the next back press is unhandled and pops the controller instead
		// of finishing the activity.
		Notification.removeObserver("LnsSysButtonDown", consumer);
		activity.onBackPressed();
		assertTrue(second.dismissed);
		assertEquals(1, root.getChildCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void toolbarPlacesWrapsEnablesAndHidesItems() {
		Toolbar toolbar = new Toolbar(activity);
		toolbar.setOnActionListener(actions::add);
		Toolbar.ButtonItem right = new Toolbar.ButtonItem(9, "Right", 0, HorizontalAlignment.RIGHT);
		Toolbar.ButtonItem image = new Toolbar.ButtonItem(1, "Image", new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
		Toolbar.ButtonItem[] items = new Toolbar.ButtonItem[8];
		items[0] = image;
		// Keys 2 to 7 fill indexes 1 to 6, between the image item at 0 and the right-aligned item
		// at 7.
		for (int key = 2; key <= 7; key++)
			items[key - 1] = new Toolbar.ButtonItem(key, "Item " + key);
		items[7] = right;
		toolbar.setItems(items);
		((FrameLayout)activity.findViewById(android.R.id.content)).addView(toolbar, 300, ViewGroup.LayoutParams.WRAP_CONTENT);
		shadowOf(getMainLooper()).idle();

		Button first = (Button)toolbar.getChildAt(0);
		assertEquals(5, first.getLeft());
		assertEquals("an image item shows no text", "", first.getText().toString());
		assertTrue(first.getCompoundDrawables()[0] != null);
		image.setImage(new ColorDrawable(Color.BLUE));
		toolbar.setForegroundColor(Color.RED);
		assertTrue("an image that is no bitmap shows untinted", first.getCompoundDrawables()[0] instanceof ColorDrawable);
		// The right-aligned item is expected to end 5 pixels in from the right edge: 300 - 5.
		assertEquals(295, toolbar.getChildAt(7).getRight());
		// Buttons are 48 wide with 8 between: the sixth would end past 300.
		View sixth = toolbar.getChildAt(5);
		assertTrue("wrapped to a new row", sixth.getTop() > first.getBottom());
		// The wrapped row starts at the same 5-pixel inset as the first.
		assertEquals(5, sixth.getLeft());

		toolbar.enableItem(2, false);
		// Taps go through touch events because performClick calls the listener even on a disabled
		// view; only ID 9 from the enabled item should arrive.
		tap(toolbar.getChildAt(1));
		tap(toolbar.getChildAt(7));
		assertEquals(List.of(9), actions);

		toolbar.showItem(items[0], false);
		toolbar.showItem(items[1], false);
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, first.getVisibility());
		// With the first two hidden, Item 3 moves up into the first slot of the first row.
		assertEquals("hidden items free their slots", 5, toolbar.getChildAt(2).getLeft());
		assertEquals(0, toolbar.getChildAt(2).getTop());
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Android posts the click on ACTION_UP, so idling is needed before the listener has run.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void dragScrollsOneAxisWithinTheContentAndFlingGoesOn() {
		ScrollingView scroller = new ScrollingView(activity);
		View content = new View(activity);
		content.setMinimumWidth(1000);
		// In a 300 by 500 viewport this content allows scrollY up to 2500 (3000 - 500).
		content.setMinimumHeight(3000);
		scroller.setChildView(content);
		((FrameLayout)activity.findViewById(android.R.id.content)).addView(scroller, 300, 500);
		shadowOf(getMainLooper()).idle();

		drag(scroller, 150, 450, 160, 250, MotionEvent.ACTION_UP);
		int dragged = scroller.getScrollY();
		// A 200-pixel upward drag, checked as a range rather than exactly 200, so part of the move
		// may go unscrolled.
		assertTrue("dragged " + dragged, dragged >= 170 && dragged <= 200);
		// The move is 10 across against 200 down, so only the vertical axis is expected to move.
		assertEquals("the axis locks to the larger move", 0, scroller.getScrollX());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("the fling went on", scroller.getScrollY() > dragged);

		boolean[] ended = {false};
		scroller.setListener(() -> ended[0] = true);
		// From 2300 a 480-pixel drag plus the fling would pass 2500, so the clamp at the end is
		// exercised.
		scroller.scrollTo(0, 2300);
		drag(scroller, 150, 490, 150, 10, MotionEvent.ACTION_UP);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("stops at the end of the content", 2500, scroller.getScrollY());
		assertTrue(ended[0]);
	}

	private static void drag(View view, int x, int y, int toX, int toY, int endAction) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, endAction, toX, toY, 0));
	}

	@Test
	public void linearLayoutWithWrappingStartsANewRowForWhatDoesNotFit() {
		LinearLayoutWithWrapping layout = new LinearLayoutWithWrapping(activity);
		for (int i = 0; i < 3; i++) {
			View child = new View(activity);
			child.setMinimumWidth(100);
			child.setMinimumHeight(40);
			layout.addView(child);
		}
		layout(layout, 250);
		// The expected numbers imply a 5-pixel inset and an 8-pixel gap: 5 + 100 + 8 = 113.
		assertEquals(113, layout.getChildAt(1).getLeft());
		assertEquals(0, layout.getChildAt(1).getTop());
		// A third child from 221 would end at 321, past 250, so it wraps to a row at 40 + 8 = 48,
		// and the height becomes 48 + 40 = 88.
		assertEquals(5, layout.getChildAt(2).getLeft());
		assertEquals(48, layout.getChildAt(2).getTop());
		assertEquals(88, layout.getMeasuredHeight());

		layout.setAlignment(HorizontalAlignment.RIGHT);
		layout.getChildAt(2).setVisibility(View.GONE);
		layout(layout, 250);
		assertEquals("the row is shifted by its free width", 5 + 29, layout.getChildAt(0).getLeft());
		// The hidden third child takes no row, so only one 40-high row remains.
		assertEquals(40, layout.getMeasuredHeight());

		layout.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
		layout.layout(0, 0, layout.getMeasuredWidth(), 40);
		// AT_MOST lets the layout shrink to its widest row: 113 + 100 = 213.
		assertEquals(213, layout.getMeasuredWidth());
		assertEquals("a narrower layout ends its rows at its own width", 213, layout.getChildAt(1).getRight());
	}

	@Test
	public void printerViewLoadsItsHtmlAsIsAndDrawsAtTheScrollOffset() {
		PrinterView printer = new PrinterView(activity, Configuration.ORIENTATION_PORTRAIT);
		ViewGroup horizontal = (ViewGroup)printer.getChildAt(0);
		// The casts expect a horizontal scroller as the printer's first child, holding the WebView
		// inside its first child.
		WebView web = (WebView)((ViewGroup)horizontal.getChildAt(0)).getChildAt(0);
		// "%" and "#" would change under URL encoding, so an equal string shows the markup reached
		// loadDataWithBaseURL unchanged.
		String html = "<p style=\"width:50%;color:#123456\">100% #1</p>";
		printer.setHtml(html);
		assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);

		layout(printer, 300);
		horizontal.scrollTo(100, 0);
		List<Float> moves = new ArrayList<>();
		// The canvas records each horizontal translate; a -100 among them shows drawing was
		// shifted by the scroll offset.
		printer.draw(new Canvas(Bitmap.createBitmap(300, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void translate(float dx, float dy) {
				moves.add(dx);
				super.translate(dx, dy);
			}
		});
		assertTrue("moved " + moves, moves.contains(-100f));
	}
}
