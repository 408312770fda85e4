package com.obvavia.cloudmessagingservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obvavia.Application;
import com.obvavia.longrange.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push notification service. It talks to the push server at the address of the setting
 * "pushServiceUrl" (preferences "push", by default R.string.push_service_url): it gets the device's
 * token, registers and unregisters users for it, and once connected receives the device's messages,
 * each shown as a system notification whose intent opens the app with the message.
 */
public class GCMService implements IGCMService
{
	private static final String EXTRA_MESSAGE = "com.obvavia.cloudmessagingservices.message";
	private static final String CHANNEL_ID = "push";

	private final Context mContext;
	/** Requests to the server, one at a time in the order made (on a thread that does not keep the app alive). */
	private final ExecutorService mRequests = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});
	private String mToken;
	private Thread mConnection;
	private int mNotificationId;

	private GCMService(Context context)
	{
		mContext = context;
	}

	public static GCMService create(Context context)
	{
		return new GCMService(context);
	}

	@Override
	public void init(OnGCMServiceInitedListener listener)
	{
		listener.onInited(mContext.getString(R.string.push_sender_id));
		mRequests.execute(() -> {
			try {
				updateGCMToken(call(serviceUrl(), "token", "device=" + URLEncoder.encode(CloudMessagingServices.getDeviceInstallationId(), "UTF-8")));
			} catch (IOException e) {
				Application.trace("push: no token: " + e);
			}
		});
	}

	@Override
	public String processMessagingIntentIfExist(Intent intent)
	{
		return intent == null ? null : intent.getStringExtra(EXTRA_MESSAGE);
	}

	/** Shows the message as a notification that opens the app with it. */
	@Override
	public void receiveMessage(Object message)
	{
		String text = String.valueOf(message);
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					mContext.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		}
		else
			builder = new Notification.Builder(mContext);
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		intent.putExtra(EXTRA_MESSAGE, text);
		int id = ++mNotificationId;
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(mContext, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.build());
	}

	@Override
	public void registerToAppServer(final String username, final boolean isUnregistering, final OnRegisterToAppServerFinished listener)
	{
		mRequests.execute(() -> {
			String error = null;
			try {
				call(serviceUrl(), isUnregistering ? "deregister" : "register",
						"user=" + URLEncoder.encode(username, "UTF-8") + "&token=" + URLEncoder.encode(String.valueOf(mToken), "UTF-8"));
			} catch (IOException e) {
				error = e.getMessage();
			}
			final String message = error;
			Application.runOnMainThread(() -> listener.onFinished(message == null, false, message), false);
		});
	}

	/**
	 * Receives this device's messages from the server at catapushUri (the setting when empty) until
	 * connected again or this is no longer the current service.
	 */
	@Override
	public void connectToAppServer(final String catapushUri, final String username, final String userKey)
	{
		final String url = catapushUri == null || catapushUri.isEmpty() ? serviceUrl() : catapushUri;
		mConnection = new Thread(() -> {
			while (mConnection == Thread.currentThread() && CloudMessagingServices.currentService() == this) {
				try {
					final String message = call(url, "poll", "token=" + URLEncoder.encode(String.valueOf(mToken), "UTF-8"));
					if (message != null)
						Application.runOnMainThread(() -> receiveMessage(message), false);
				} catch (IOException e) {
					Application.trace("push: connection to " + url + " failed: " + e);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException stop) {
						return;
					}
				}
			}
		});
		mConnection.setDaemon(true);
		mConnection.start();
	}

	@Override
	public void updateGCMToken(String token)
	{
		mToken = token;
	}

	private String serviceUrl()
	{
		return mContext.getSharedPreferences("push", Context.MODE_PRIVATE)
				.getString("pushServiceUrl", mContext.getString(R.string.push_service_url));
	}

	/** The server's answer to command, null when it has none (204); an error status throws. */
	private static String call(String base, String command, String query) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(base), command + "?" + query).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		try {
			int status = connection.getResponseCode();
			InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			Scanner scanner = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
			String text = scanner.hasNext() ? scanner.next() : "";
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new IOException(status + " " + text);
			return status == HttpURLConnection.HTTP_NO_CONTENT ? null : text;
		} finally {
			connection.disconnect();
		}
	}
}
