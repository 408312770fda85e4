/*
 * Tests the push messaging service as the app runs it, against a PushServer on loopback. Before
 * each test a server opens on a free port, its URL goes into the app's "push" preferences, and the
 * Activity is built. Tests then make the runtime's native calls directly (register, deregister,
 * connect), post messages to the server over HTTP, and check the NativeRuntime events or the
 * notifications shown. The service handle is a static field read by reflection, so it lives across
 * the class and stop resets it to 0. The waitFor helper runs the main looper while it waits for
 * results that arrive later.
 */
package com.obvavia.cloudmessagingservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obvavia.longrange.R;
import com.obvavia.pushservice.PushServer;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The push service as the app starts it, with the runtime's calls played here, against the push server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	private PushServer server;
	private String url;
	private ActivityController<Activity> app;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server choose a free port, and the URL is built from the port it
		// actually got.
		server = new PushServer(0);
		url = "http://localhost:" + server.port() + "/";
		// The URL is written before the activity is built, and with commit rather than apply, so
		// the write has finished by the time the service starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("pushServiceUrl", url).commit();
		app = Robolectric.buildActivity(Activity.class).setup();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * The handle is the static mNativeServicePtr; it reads 0 once the service is stopped, as the
	 * first test asserts.
	 */
	private static long service() throws Exception {
		java.lang.reflect.Field field = CloudMessagingServices.class.getDeclaredField("mNativeServicePtr");
		field.setAccessible(true);
		return field.getLong(null);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 1000 rounds of idling the main looper and sleeping 10 ms, about 10 seconds
		// in all; the assert after the loop fails the test if done never became true.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The runtime's register (or deregister) call; returns what it reported. */
	/** Sends text to the user through the push service, as curl does; the answer's status. */
	private int send(String user, String text) throws Exception {
		// The user goes into the query string unescaped, so the names used here are plain letters.
		HttpURLConnection send = (HttpURLConnection)new URL(url + "send?user=" + user).openConnection();
		send.setDoOutput(true);
		// The text is sent as UTF-8 so the accented character reaches the notification unchanged
		// and the comparisons below hold.
		send.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		// getResponseCode sends the request and waits for the reply; a delivered message gives
		// 200.
		return send.getResponseCode();
	}

	private static Object[] register(String user, boolean deregister) throws Exception {
		// A fresh runtime context per call means lastEvent sees only this call's completion and
		// not one from an earlier call.
		long context = NativeRuntime.create(null);
		if (deregister)
			CloudMessagingServices.NI_deregisterService(user, context);
		else
			CloudMessagingServices.NI_registerService(user, context);
		waitFor(() -> NativeRuntime.lastEvent(context, "onRegisterServiceCompleted") != null);
		// The completion's arguments: on success {true, "", null}; on failure the first is false
		// and the third holds an error text.
		return NativeRuntime.lastEvent(context, "onRegisterServiceCompleted");
	}

	@Test
	public void startReportsTheSenderIdAndStopEndsTheService() throws Exception {
		long h = service();
		assertEquals(app.get().getString(R.string.push_sender_id), NativeRuntime.getString(h, "senderId"));
		CloudMessagingServices.stop();
		// Stopping deletes the native object and clears the static handle.
		assertFalse(NativeRuntime.exists(h));
		assertEquals(0, service());
	}

	@Test
	public void registerAndDeregisterReportCompletion() throws Exception {
		assertArrayEquals(new Object[] { true, "", null }, register("bob", false));
		assertArrayEquals(new Object[] { true, "", null }, register("bob", true));
		// A second deregistration finds no registration, so it reports failure with a message
		// starting "404".
		Object[] again = register("bob", true);
		assertEquals(false, again[0]);
		assertTrue(((String)again[2]).startsWith("404"));
	}

	@Test
	public void messageShowsNotificationThatOpensTheAppWithItsText() throws Exception {
		register("ann", false);
		CloudMessagingServices.NI_connect("", "ann", "secret");
		assertEquals(200, send("ann", "Order 42 is r\u00e9ady"));

		NotificationManager manager = (NotificationManager)app.get().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Order 42 is r\u00e9ady", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// Before the notification's intent reaches the activity, the runtime has been handed
		// nothing.
		assertNull(NativeRuntime.lastEvent(service(), "processNotificationMessage"));
		// Delivering the saved intent is what passes the message text on to the runtime.
		app.newIntent(open);
		assertArrayEquals(new Object[] { "Order 42 is r\u00e9ady" }, NativeRuntime.lastEvent(service(), "processNotificationMessage"));
	}

	@Test
	public void registrationLastsWhenTheActivityIsRecreated() throws Exception {
		register("ann", false);
		// Registration made before recreating the activity still routes messages, and
		// deregistering afterwards succeeds.
		app.recreate();
		CloudMessagingServices.NI_connect("", "ann", "secret");
		assertEquals(200, send("ann", "Order 43"));

		NotificationManager manager = (NotificationManager)app.get().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		assertArrayEquals(new Object[] { true, "", null }, register("ann", true));
	}

	@Test
	public void blankMessageNeverReachesTheRuntime() throws Exception {
		// A message extra of only whitespace is dropped before it reaches the runtime.
		CloudMessagingServices.processMessagingIntentIfExist(app.get(), app.get().getIntent().putExtra("com.obvavia.cloudmessagingservices.message", "  "));
		assertNull(NativeRuntime.lastEvent(service(), "processNotificationMessage"));
	}
}
