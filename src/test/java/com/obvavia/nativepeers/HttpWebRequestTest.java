/*
 * Starts an HttpServer on a free loopback port before each test and drives HttpWebRequest through
 * both begin methods, NI_beginAsync and NI_beginAsync2, against paths that answer slowly, echo the
 * request, return a 120,000-byte body or give 404. Results are read from the events the native
 * runtime records for the request's peer handle. The test thread polls for them while idling the
 * main looper, so callbacks posted to it can run.
 */
package com.obvavia.nativepeers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Activity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Requests as the runtime makes them, through both paths (HttpClient and HttpURLConnection), to a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HttpWebRequestTest {

	/**
	 * Filled by a formula rather than left constant, so a lost, repeated or misordered fragment
	 * fails the byte-for-byte comparison.
	 */
	private static final byte[] BIG = new byte[120_000];
	static {
		for (int i = 0; i < BIG.length; i++)
			BIG[i] = (byte)(i * 31 + i / 7);
	}

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		Robolectric.buildActivity(Activity.class).setup();
		// Port 0 takes any free port; begin() reads the chosen port back from the server address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The raw path keeps percent escapes as sent, which the %u test relies on.
			String path = exchange.getRequestURI().getRawPath();
			byte[] body = path.getBytes("UTF-8");
			int status = 200;
			try {
				if (path.equals("/slow"))
					Thread.sleep(2500);
				else if (path.equals("/echo"))
					body = (exchange.getRequestHeaders().getFirst("X-Request") + ":" + exchange.getRequestHeaders().getFirst("Content-Length")
							+ ":" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
				else if (path.equals("/big"))
					body = BIG;
				else if (path.equals("/missing"))
					status = 404;
			} catch (InterruptedException e) {
				// When stop(0) interrupts a sleeping /slow handler, it returns without sending any
				// answer.
				return;
			}
			exchange.getResponseHeaders().add("Etag", "v42");
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// For HEAD, a length of -1 sends headers only, with no body.
			exchange.sendResponseHeaders(status, head ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!head)
					out.write(body);
			}
		});
		// A cached pool lets the 2.5 s /slow answer run without holding up other exchanges.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private long begin(HttpWebRequest request, boolean client, String path, String method, String[] headers, byte[] data, int timeout) {
		// The same path and arguments go to either begin method, so each test runs identically
		// over both.
		String url = "http://localhost:" + server.getAddress().getPort() + path;
		if (client)
			request.NI_beginAsync(url, method, headers, data, timeout, false);
		else
			request.NI_beginAsync2(url, method, headers, data, timeout, false);
		return request.peer();
	}

	/** Runs a request to its end; returns its handle. */
	private long request(boolean client, String path, String method, String[] headers, byte[] data, int timeout) throws Exception {
		long h = begin(NativeRuntime.newPeer(new HttpWebRequest()), client, path, method, headers, data, timeout);
		waitFor(() -> NativeRuntime.lastEvent(h, "onCompleted") != null);
		return h;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms (about 10 s), idling the main looper in each round so queued
		// callbacks are delivered.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static List<Long> fragments(long h) {
		List<Long> lengths = new ArrayList<>();
		// Each recorded event is its name followed by its arguments; for a fragment, element 2 is
		// its length as a Long.
		for (Object[] event : NativeRuntime.events(h))
			if (event[0].equals("onDataFragmentReceived"))
				lengths.add((Long)event[2]);
		return lengths;
	}

	private static String body(long h) throws Exception {
		// A request that got no body reads as an empty string.
		return new String(NativeRuntime.get(h, "responseBody", new byte[0]), "UTF-8");
	}

	@Test
	public void getDeliversTheBodyInFragmentsOf50000Bytes() throws Exception {
		for (boolean client : new boolean[] { true, false }) {
			HttpWebRequest request = NativeRuntime.newPeer(new HttpWebRequest());
			long h = begin(request, client, "/big", "GET", null, null, 10);
			waitFor(() -> NativeRuntime.lastEvent(h, "onCompleted") != null);
			assertArrayEquals(new Object[] { 200, true, false, false, null }, NativeRuntime.lastEvent(h, "onCompleted"));
			assertNotNull(NativeRuntime.lastEvent(h, "onResponseHeadersReceived"));
			assertEquals("v42", request.NI_getResponseHeaderValue("Etag"));
			// 120,000 bytes arrive as 50,000 + 50,000 + 20,000, in order.
			assertEquals(List.of(50_000L, 50_000L, 20_000L), fragments(h));
			assertArrayEquals(BIG, NativeRuntime.get(h, "responseBody", new byte[0]));
		}
	}

	@Test
	public void headGivesHeadersWithoutBody() throws Exception {
		for (boolean client : new boolean[] { true, false }) {
			HttpWebRequest request = NativeRuntime.newPeer(new HttpWebRequest());
			long h = begin(request, client, "/big", "HEAD", null, null, 10);
			waitFor(() -> NativeRuntime.lastEvent(h, "onCompleted") != null);
			assertEquals(200, NativeRuntime.lastEvent(h, "onCompleted")[0]);
			assertEquals("v42", request.NI_getResponseHeaderValue("Etag"));
			assertEquals(List.of(), fragments(h));
		}
	}

	@Test
	public void postSendsBodyAndHeadersButNotTheGivenContentLength() throws Exception {
		for (boolean client : new boolean[] { true, false }) {
			long h = request(client, "/echo", "POST", new String[] { "X-Request", "hello", "Content-Length", "999" },
					"name=b\u00e9".getBytes("UTF-8"), 10);
			// "name=bé" is 8 bytes in UTF-8 (é takes 2), so the server sees 8 rather than the 999
			// given in the headers.
			assertEquals("hello:8:name=b\u00e9", body(h));
		}
	}

	@Test
	public void notFoundIsReportedWithoutHeadersOrData() throws Exception {
		for (boolean client : new boolean[] { true, false }) {
			long h = request(client, "/missing", "GET", null, null, 10);
			assertArrayEquals(new Object[] { 404, false, false, false, null }, NativeRuntime.lastEvent(h, "onCompleted"));
			// A 404 brings no headers event and no fragments, only onCompleted.
			assertNull(NativeRuntime.lastEvent(h, "onResponseHeadersReceived"));
			assertEquals(List.of(), fragments(h));
		}
	}

	@Test
	public void slowAnswerPastTheTimeoutIs408() throws Exception {
		for (boolean client : new boolean[] { true, false }) {
			// A timeout of 1 expires well before the server's 2.5 s sleep ends.
			long h = request(client, "/slow", "GET", null, null, 1);
			Object[] completed = NativeRuntime.lastEvent(h, "onCompleted");
			assertEquals(408, completed[0]);
			assertEquals(false, completed[1]);
			assertEquals(true, completed[2]);
		}
	}

	@Test
	public void percentUEscapesBecomeUtf8() throws Exception {
		for (boolean client : new boolean[] { true, false }) {
			long h = request(client, "/caf%u00e9/%u4e2d", "GET", null, null, 10);
			// %u00e9 becomes é, sent as %C3%A9, and %u4e2d becomes 中, sent as %E4%B8%AD.
			assertEquals("/caf%C3%A9/%E4%B8%AD", body(h));
		}
	}

	@Test
	public void stopEndsTheRequestWithoutFurtherCallbacks() throws Exception {
		for (boolean client : new boolean[] { true, false }) {
			HttpWebRequest request = NativeRuntime.newPeer(new HttpWebRequest());
			long h = begin(request, client, "/big", "GET", null, null, 10);
			// The reading thread is only held in a private field, so reflection is used to reach
			// it.
			java.lang.reflect.Field field = HttpWebRequest.class.getDeclaredField("mCurrentThread");
			field.setAccessible(true);
			Thread reading = (Thread)field.get(request);
			// The stop comes while the first fragment waits for the main thread.
			for (int i = 0; i < 500 && (reading.getState() != Thread.State.WAITING || shadowOf(Looper.getMainLooper()).isIdle()); i++)
				Thread.sleep(10);
			// The stop is made from a thread other than the main one; it must return within 5 s
			// even though the reader is still blocked.
			Thread stop = new Thread(request::NI_stopAsync);
			stop.start();
			stop.join(5000);
			assertFalse(stop.isAlive());
			shadowOf(Looper.getMainLooper()).idle();
			reading.join(5000);
			shadowOf(Looper.getMainLooper()).idle();
			// Even after the reader ends and the looper runs, no fragment and no completion reach
			// the peer.
			assertEquals(List.of(), fragments(h));
			assertNull(NativeRuntime.lastEvent(h, "onCompleted"));
		}
	}
}
