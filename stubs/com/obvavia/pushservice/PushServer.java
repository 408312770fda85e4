/*
 * Stand-in for the push notification service that cloudmessagingservices.GCMService talks to (a
 * hosted service, not rebuilt): a plain HTTP server on this machine's loopback.
 *   /token?device=D             the device's token (made on its first request, the same after)
 *   /register?user=U&token=T    registers the user on the device of that token
 *   /deregister?user=U&token=T  unregisters it
 *   /send?user=U  (POST body)   queues the text for each device the user is registered on
 *   /poll?token=T               the device's next message (waits up to 10 s; 204 when none)
 * Run: java -cp target/classes com.obvavia.pushservice.PushServer [port]   (default 8790)
 * Send: curl --data-binary 'Hello' 'http://localhost:8790/send?user=bob'
 */
package com.obvavia.pushservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PushServer {

	private final HttpServer mServer;
	private final ExecutorService mThreads = Executors.newCachedThreadPool();
	/** token -> the messages waiting for that device */
	private final Map<String, BlockingQueue<String>> mDevices = new HashMap<>();
	/** device -> its token */
	private final Map<String, String> mTokens = new HashMap<>();
	/** user -> the tokens of the devices the user is registered on */
	private final Map<String, Set<String>> mUsers = new HashMap<>();

	/** Listens on the loopback at port (0: any free port). */
	public PushServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mThreads);
		mServer.start();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mThreads.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
		System.out.println("push service on http://localhost:" + server.port() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String user = query.get("user"), token = query.get("token");
		int status = 200;
		String answer = "";
		try {
			switch (exchange.getRequestURI().getPath()) {
			case "/token":
				synchronized (this) {
					answer = mTokens.computeIfAbsent(query.get("device"), d -> UUID.randomUUID().toString());
					mDevices.putIfAbsent(answer, new LinkedBlockingQueue<>());
				}
				break;
			case "/register":
				synchronized (this) {
					if (user == null || !mDevices.containsKey(token)) {
						status = 400;
						answer = "unknown device or no user";
					} else
						mUsers.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(token);
				}
				break;
			case "/deregister":
				synchronized (this) {
					Set<String> tokens = mUsers.get(user);
					if (tokens == null || !tokens.remove(token)) {
						status = 404;
						answer = "user not registered on this device";
					}
				}
				break;
			case "/send":
				String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				int sent = 0;
				synchronized (this) {
					for (String device : mUsers.getOrDefault(user, new LinkedHashSet<>())) {
						mDevices.get(device).add(text);
						sent++;
					}
				}
				if (sent == 0)
					status = 404;
				answer = "sent to " + sent + " device(s)";
				break;
			case "/poll":
				BlockingQueue<String> messages;
				synchronized (this) {
					messages = mDevices.get(token);
				}
				if (messages == null) {
					status = 404;
					answer = "unknown device";
				} else {
					answer = messages.poll(10, TimeUnit.SECONDS);
					if (answer == null)
						status = 204;
				}
				break;
			default:
				status = 404;
				answer = "no such command";
			}
		} catch (InterruptedException e) {
			status = 503;
			answer = "stopped";
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
