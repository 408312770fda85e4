/*
 * Robolectric tests for the LRMap form element, rendered with native graphics so pixel colours can
 * be checked. start() builds the Activity, then keeps the "place" element, its MapView and a
 * shadow of that view's Geocoder. Each test writes model values on the element's peer through
 * NativeRuntime and calls visualise or an NI_updateProperty method. It then reads back drawn
 * pixels or model values. Location fixes go through the shadow LocationManager, and the main
 * looper is idled or advanced so that callbacks and timed retries run.
 */
package com.obvavia.longrange.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.runtime.Forms;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Activity;
import com.obvavia.ui.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LRMapTest {

	/**
	 * Opaque ARGB colours that the asserts compare against single pixels of a fresh drawing.
	 */
	private static final int PIN = 0xFFD32F2F, CURRENT_PIN = 0xFF2E7D32, LOCATION = 0xFF1E88E5, BACKGROUND = 0xFFEAE6DA;

	private LRMap map;
	private MapView mapView;
	private ShadowGeocoder geocoder;

	@Before
	public void start() {
		// Granted before the Activity is built, so that simulated location fixes reach the map.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(Activity.class).setup();
		// Runs work posted during setup, so the form element exists before it is looked up.
		idle();
		map = (LRMap)Forms.element("place");
		mapView = map.view();
		// The geocoder is read from the view's mGeocoder field, so tests can script its results
		// and errors.
		geocoder = shadowOf((Geocoder)ReflectionHelpers.getField(mapView, "mGeocoder"));
	}

	@Test
	public void showsModelPinsCentredAsModelSaysAtZoomOfModel() {
		// Before any pins are set, the model the Activity starts with must already draw both a
		// plain pin and the current pin.
		Bitmap start = draw();
		assertTrue(count(start, PIN) > 0 && count(start, CURRENT_PIN) > 0);

		pins(new Object[] { "a", 52.0, 4.0, "A" }, new Object[] { "b", 52.0, 4.01, "B" });
		model("currentPinID", "b");
		model("centerTo", LRMap.CENTERTO_SELECTEDPIN);
		map.NI_updatePropertyZoomLevel(14);
		map.visualise();
		// 0.01 degrees of longitude span 256 * 2^zoom / 36000 px.
		assertEquals(CURRENT_PIN, pixel(cx(), cy()));
		// At zoom 14 the world is 256 * 16384 px wide. 0.01 degrees is 1/36000 of 360, so 256 *
		// 16384 / 36000 ≈ 116.5 px, which rounds to 117. Pin a lies west of b, so it appears left
		// of centre.
		assertEquals(PIN, pixel(Math.round(cx() - 256 * 16384 / 36000f), cy()));
		map.NI_updatePropertyZoomLevel(13);
		// At zoom 13 the spacing halves to about 58.25 px, which rounds to 58.
		assertEquals(PIN, pixel(Math.round(cx() - 256 * 8192 / 36000f), cy()));
	}

	@Test
	public void centringRules() {
		pins(new Object[] { "a", 0.0, 10.0 }, new Object[] { "b", 0.0, 20.0 });
		model("currentPinID", "b");
		map.NI_updatePropertyZoomLevel(15);
		// All pins: zoomed out to fit them inside a 32 dp margin, centred between them.
		for (int centerTo : new int[] { LRMap.CENTERTO_ALLPINS, LRMap.CENTERTO_DEFAULT }) {
			model("centerTo", centerTo);
			map.visualise();
			assertEquals(BACKGROUND, pixel(cx(), cy()));
			// The 32 px offset matches the 32 dp margin only at density 1, which these pixel
			// positions assume.
			assertEquals(PIN, pixel(32, cy()));
			assertEquals(CURRENT_PIN, pixel(mapView.getWidth() - 32, cy()));
		}
		// Never zoomed in to fit.
		pins(new Object[] { "a", 0.0, 10.0 }, new Object[] { "b", 0.0, 10.001 });
		map.visualise();
		// At zoom 15, 0.001 degrees is about 23 px, so pin a sits near the centre and x = 32 stays
		// background.
		assertEquals(BACKGROUND, pixel(32, cy()));

		map.NI_updatePropertyShowMyLocation(true);
		locate(1, 1);
		model("centerTo", LRMap.CENTERTO_CURRENTLOCATION);
		map.visualise();
		assertEquals(LOCATION, pixel(cx(), cy()));
		model("centerTo", LRMap.CENTERTO_NONE);
		model("currentPinID", "a");
		map.visualise();
		// CENTERTO_NONE keeps the previous centre even though the current pin changed.
		assertEquals(LOCATION, pixel(cx(), cy()));
		// The default without pins follows the current location.
		pins();
		model("centerTo", LRMap.CENTERTO_DEFAULT);
		map.visualise();
		// The location moves after visualise; the centre still lands on it.
		locate(2, 2);
		assertEquals(LOCATION, pixel(cx(), cy()));
	}

	@Test
	public void tapAddsMovesOrSelectsPinsOnlyWhenModifyAllowed() {
		pins(new Object[] { "a", 0.0, 10.0 });
		model("currentPinID", "");
		model("allowModifyPins", true);
		map.NI_updatePropertyZoomLevel(15);
		model("centerTo", LRMap.CENTERTO_ALLPINS);
		map.visualise();

		tap(20, 20);
		// A tap on empty map while no pin is current adds a new pin and makes it current.
		assertEquals("pin2", NativeRuntime.get(map.peer(), "currentPinID"));
		assertEquals(2, modelPins().length);
		assertEquals(CURRENT_PIN, pixel(20, 20));
		// With a pin current, a tap elsewhere moves that pin instead of adding one.
		tap(cx() + 116, cy());
		Object[] moved = (Object[])modelPins()[1];
		assertEquals("pin2", moved[0]);
		// The map is centred on pin a at longitude 10. 116 px east at zoom 15 is 116 * 360 / (256
		// * 32768) degrees.
		assertEquals(10 + 116 * 360 / (256 * 32768.0), (Double)moved[2], 1e-6);
		assertEquals(0, (Double)moved[1], 1e-6);
		assertEquals(BACKGROUND, pixel(20, 20));
		// Tapping pin a selects it, and tapping the current pin again clears the selection to
		// null.
		tap(cx(), cy());
		assertEquals("a", NativeRuntime.get(map.peer(), "currentPinID"));
		tap(cx(), cy());
		assertNull(NativeRuntime.get(map.peer(), "currentPinID"));

		model("allowModifyPins", false);
		map.visualise();
		// With modifying off, the same tap on empty map adds nothing.
		tap(20, 20);
		assertEquals(2, modelPins().length);
		assertEquals(BACKGROUND, pixel(20, 20));
	}

	@Test
	public void aDragLeavesTheCurrentPinWhereItIs() {
		Object[] before = (Object[])modelPins()[0];
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			// Ten moves of 20 px, 10 ms apart, from x = 20 to 220. A drag, not a tap, must not
			// move or reselect a pin.
			MotionEvent event = MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 20 + i * 20, 20, 0);
			mapView.dispatchTouchEvent(event);
			event.recycle();
		}
		assertArrayEquals(before, (Object[])modelPins()[0]);
		assertEquals("dam", NativeRuntime.get(map.peer(), "currentPinID"));
	}

	@Test
	public void locationChangesWriteAddressAndFailuresRetryFiveTimes() {
		map.NI_updatePropertyShowMyLocation(true);
		map.NI_updatePropertyRetrieveCurrentAddress(true);
		geocoder.setFromLocation(Collections.singletonList(address("Amsterdam")));
		locate(52.377, 4.898);
		// Element 4 of updateCurrentAddress carries the locality, as these asserts read it.
		assertEquals("Amsterdam", modelAddress()[4]);

		// Fails, then succeeds on the retry 5 s later.
		geocoder.setErrorMessage("offline");
		locate(52.44, 4.82);
		// A failed lookup leaves the previous address in the model.
		assertEquals("Amsterdam", modelAddress()[4]);
		geocoder.setErrorMessage(null);
		geocoder.setFromLocation(Collections.singletonList(address("Zaandam")));
		later(5);
		assertEquals("Zaandam", modelAddress()[4]);

		// A place looked up before comes from the address cache.
		geocoder.setErrorMessage("offline");
		locate(52.377, 4.898);
		assertEquals("Amsterdam", modelAddress()[4]);

		// The first failure and four retries pass; the fifth retry's failure shows the message and stops.
		locate(52.50, 4.90);
		// Four 5 s steps: the first failure and four retries fail with no message yet.
		later(20);
		assertNull(ShadowToast.getTextOfLatestToast());
		// The fifth retry fails too, and only now is the error shown.
		later(5);
		assertEquals(RuntimeEnvironment.getApplication().getString(com.obvavia.longrange.R.string.main_map_error_unabletogetaddress),
				ShadowToast.getTextOfLatestToast());
		geocoder.setErrorMessage(null);
		// No further retry comes after the message, although the geocoder works again.
		later(10);
		locate(52.60, 4.90);
		assertEquals("Amsterdam", modelAddress()[4]);
	}

	@Test
	public void interactionOffShowsOverlayAndOneMapViewIsLent() {
		// Child 1 of the inner view is the overlay that covers the map while interaction is off.
		View overlay = ((ViewGroup)map.getInnerView()).getChildAt(1);
		map.setInteractionEnabled(false);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		map.setInteractionEnabled(true);
		assertEquals(View.GONE, overlay.getVisibility());

		// There is one MapView. A new LRMap takes it, and the first element's view() becomes null.
		// finaliseEditing and visualise must then cope with no view.
		LRMap second = new LRMap();
		assertSame(mapView, second.view());
		assertNull(map.view());
		map.finaliseEditing();
		map.visualise();
		second.dispose();
		// Disposing the element that holds the view detaches it from its parent.
		assertNull(mapView.getParent());
		map.dispose();
	}

	/**
	 * Each row is id, latitude, longitude and an optional fourth item.
	 */
	private void pins(Object[]... pins) {
		map.NI_updatePropertyPins(pins);
	}

	/**
	 * Writes the model directly. Nothing is redrawn until visualise or an NI_updateProperty call.
	 */
	private void model(String name, Object value) {
		NativeRuntime.set(map.peer(), name, value);
	}

	private Object[] modelPins() {
		return (Object[])NativeRuntime.get(map.peer(), "pins");
	}

	private Object[] modelAddress() {
		return (Object[])NativeRuntime.get(map.peer(), "updateCurrentAddress");
	}

	private static Address address(String city) {
		Address address = new Address(Locale.US);
		address.setLocality(city);
		return address;
	}

	/**
	 * Each fix is stamped with the current time, then the looper is idled so listeners run.
	 */
	private void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
		idle();
	}

	/**
	 * A tap is a down and an up at the same point with zero times, so no movement is seen.
	 */
	private void tap(int x, int y) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
			mapView.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private int cx() {
		return mapView.getWidth() / 2;
	}

	private int cy() {
		return mapView.getHeight() / 2;
	}

	/**
	 * Renders a whole new frame, so pixel() reflects the latest state but redraws on every call.
	 */
	private Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
		return bitmap;
	}

	private int pixel(int x, int y) {
		return draw().getPixel(x, y);
	}

	private static int count(Bitmap bitmap, int color) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				n += bitmap.getPixel(x, y) == color ? 1 : 0;
		return n;
	}

	/**
	 * Runs only the main looper tasks that are due now, not delayed ones.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances in 5 s steps, so seconds round up to a multiple of 5. For example, 20 gives four
	 * steps and 0 gives none.
	 */
	private static void later(int seconds) {
		for (int i = 0; i < seconds; i += 5)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}
}
