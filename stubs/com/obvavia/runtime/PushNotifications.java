/*
 * Part of the native runtime stand-in (see NativeRuntime): the runtime's side of push
 * notifications (cloudmessagingservices.CloudMessagingServices). The service is a handle whose
 * model holds the sender id; the installation id is made once and kept in the app's preferences.
 */
package com.obvavia.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvavia.Application;

import java.util.UUID;

public final class PushNotifications {

	private PushNotifications() {
	}

	public static long init(String senderId) {
		long handle = NativeRuntime.create(null);
		NativeRuntime.set(handle, "senderId", senderId);
		return handle;
	}

	/** 0 (a service that never finished starting) is ignored. */
	public static void deInit(long handle) {
		Application.trace("runtime: push service " + handle + " stopped");
		if (handle != 0)
			NativeRuntime.release(handle);
	}

	public static synchronized String installationId() {
		SharedPreferences preferences = Application.getAppContext().getSharedPreferences("runtime", Context.MODE_PRIVATE);
		String id = preferences.getString("installationId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("installationId", id).apply();
		}
		return id;
	}
}
