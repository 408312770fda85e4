/*
 * Part of the stand-in for the app's native C++ runtime (see NativeRuntime): the private user menu
 * (5250 session items, each a 13-entry parameter array) and the stored credentials, kept in the
 * app's shared preferences so that they survive a restart of the app. Menu items and credentials
 * reach the Java side as handles of NativeRuntime whose models hold their values. Credentials are
 * secrets: their models are written without the trace.
 */
package com.obvavia.runtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obvavia.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PrivateMenuStore {

	private static final String MENU = "menu";
	private static final String CREDENTIALS = "credentials";
	/** Public identifier of the credential that SetLocalIBMiCredentialsFeature stores. */
	private static final String LOCAL_IBMI = "LOCAL_IBMI";
	private static final String[] CREDENTIAL_FIELDS = {"title", "user", "password"};

	private static long sMenu;
	private static final Map<String, Long> sItems = new HashMap<>();

	private PrivateMenuStore() {
	}

	private static SharedPreferences prefs() {
		return Application.getAppContext().getSharedPreferences("runtime_private_menu", Context.MODE_PRIVATE);
	}

	private static JSONArray load(String name) {
		try {
			return new JSONArray(prefs().getString(name, "[]"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void save(String name, JSONArray array) {
		prefs().edit().putString(name, array.toString()).commit();
	}

	// ---- private user menu

	/** The handle of the private user menu. */
	public static synchronized long menu() {
		if (!NativeRuntime.exists(sMenu))
			sMenu = NativeRuntime.create(null);
		return sMenu;
	}

	/** A new 5250 session item, not in the menu yet, holding the runtime's defaults. */
	public static long newSession() {
		return item(UUID.randomUUID().toString(), new Object[] {
				"", "5250 Session", "", 0, false, "", "", "", "", "", "", "", true});
	}

	private static synchronized long item(String id, Object[] params) {
		Long handle = sItems.get(id);
		if (handle == null || !NativeRuntime.exists(handle)) {
			handle = NativeRuntime.create(null);
			sItems.put(id, handle);
			NativeRuntime.set(handle, "itemId", id);
		}
		NativeRuntime.set(handle, "menuParams", params.clone());
		return handle;
	}

	/** The items stored in the menu, in their order, read from the storage. */
	public static long[] items(long menu) {
		JSONArray stored = load(MENU);
		long[] items = new long[stored.length()];
		for (int i = 0; i < items.length; i++) {
			JSONObject entry = stored.optJSONObject(i);
			items[i] = item(entry.optString("id"), toParams(entry.optJSONArray("params")));
			NativeRuntime.set(items[i], "menu", menu);
		}
		return items;
	}

	public static Object[] params(long item) {
		return ((Object[])NativeRuntime.get(item, "menuParams")).clone();
	}

	/** Sets the parameters of an item; an item of the menu is stored at once. */
	public static void setParams(long item, Object[] params) {
		NativeRuntime.set(item, "menuParams", params.clone());
		if (NativeRuntime.get(item, "menu") != null)
			store(item, false);
	}

	public static void putInMenu(long menu, long item) {
		NativeRuntime.set(item, "menu", menu);
		store(item, true);
	}

	private static synchronized void store(long item, boolean append) {
		String id = NativeRuntime.getString(item, "itemId");
		JSONObject entry = new JSONObject();
		try {
			entry.put("id", id);
			entry.put("params", new JSONArray(params(item)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		JSONArray stored = load(MENU);
		int index = stored.length();
		for (int i = 0; i < stored.length() && !append; i++) {
			if (id.equals(stored.optJSONObject(i).optString("id")))
				index = i;
		}
		try {
			stored.put(index, entry);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		save(MENU, stored);
	}

	private static Object[] toParams(JSONArray array) {
		Object[] params = new Object[array.length()];
		for (int i = 0; i < params.length; i++)
			params[i] = array.isNull(i) ? null : array.opt(i);
		return params;
	}

	// ---- credentials

	/** A new handle on the stored credential with that key or public identifier (the caller releases it), or 0. */
	public static long credential(String keyOrPublicIdentifier) {
		JSONObject entry = findCredential(keyOrPublicIdentifier);
		if (entry == null)
			return 0;
		long handle = NativeRuntime.create(null);
		Map<String, Object> model = NativeRuntime.model(handle);
		model.put("key", entry.optString("key"));
		model.put("type", entry.optString("type"));
		for (String field : CREDENTIAL_FIELDS)
			model.put(field, entry.optString(field));
		model.put("hosts", hostList(entry.optJSONArray("hosts")));
		return handle;
	}

	private static JSONObject findCredential(String keyOrPublicIdentifier) {
		JSONArray stored = load(CREDENTIALS);
		for (int i = 0; keyOrPublicIdentifier != null && i < stored.length(); i++) {
			JSONObject entry = stored.optJSONObject(i);
			if (keyOrPublicIdentifier.equals(entry.optString("key")) || keyOrPublicIdentifier.equals(entry.optString("publicIdentifier")))
				return entry;
		}
		return null;
	}

	/** A new credential of that type, stored when saveCredential is first called (the caller releases it). */
	public static long newCredential(String type) {
		long handle = NativeRuntime.create(null);
		Map<String, Object> model = NativeRuntime.model(handle);
		model.put("type", type);
		for (String field : CREDENTIAL_FIELDS)
			model.put(field, "");
		model.put("hosts", new ArrayList<String>());
		return handle;
	}

	/** The keys of the stored credentials of a type (all types for null), oldest first. */
	public static String[] credentialKeys(String type) {
		JSONArray stored = load(CREDENTIALS);
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < stored.length(); i++) {
			JSONObject entry = stored.optJSONObject(i);
			if (type == null || type.equals(entry.optString("type")))
				keys.add(entry.optString("key"));
		}
		return keys.toArray(new String[0]);
	}

	/** Stores the credential's model (title, user, password, hosts), giving it a key when new; returns the key. */
	public static synchronized String saveCredential(long handle) {
		String key = NativeRuntime.getString(handle, "key");
		if (key == null) {
			key = UUID.randomUUID().toString();
			NativeRuntime.model(handle).put("key", key);
		}
		JSONArray stored = load(CREDENTIALS);
		int index = stored.length();
		for (int i = 0; i < stored.length(); i++) {
			if (key.equals(stored.optJSONObject(i).optString("key")))
				index = i;
		}
		JSONObject entry = index < stored.length() ? stored.optJSONObject(index) : new JSONObject();
		try {
			entry.put("key", key);
			entry.put("type", NativeRuntime.getString(handle, "type"));
			for (String field : CREDENTIAL_FIELDS)
				entry.put(field, NativeRuntime.getString(handle, field));
			entry.put("hosts", new JSONArray(hosts(handle)));
			if (NativeRuntime.get(handle, "publicIdentifier") != null)
				entry.put("publicIdentifier", NativeRuntime.get(handle, "publicIdentifier"));
			stored.put(index, entry);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		save(CREDENTIALS, stored);
		return key;
	}

	/** Stores the local IBM i credentials: one credential of type IBM i under a fixed public identifier. */
	private static void saveLocalIBMiCredential(String userProfile, String password) {
		long handle = credential(LOCAL_IBMI);
		if (handle == 0) {
			handle = newCredential("CREDENTIAL_TYPE_IBMI");
			NativeRuntime.model(handle).put("publicIdentifier", LOCAL_IBMI);
		}
		Map<String, Object> model = NativeRuntime.model(handle);
		model.put("title", "IBM i " + userProfile);
		model.put("user", userProfile);
		model.put("password", password);
		saveCredential(handle);
		NativeRuntime.release(handle);
	}

	/**
	 * The runtime's side of SetLocalIBMiCredentialsFeature: stores the credentials (an empty user
	 * profile or password fails) and answers the feature's NI_onSetLocalIBMICredentialsFinished.
	 */
	public static void setLocalIBMiCredentials(Object feature, long handle, String userProfile, String password) {
		NativeRuntime.event(handle, "setLocalIBMiCredentials", userProfile);
		String error = userProfile.trim().isEmpty() ? "Enter the user profile." : password.isEmpty() ? "Enter the password." : null;
		if (error == null)
			saveLocalIBMiCredential(userProfile.trim(), password);
		try {
			Method finished = feature.getClass().getDeclaredMethod("NI_onSetLocalIBMICredentialsFinished", boolean.class, String.class);
			finished.setAccessible(true);
			finished.invoke(feature, error == null, error);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<String> hosts(long credential) {
		return (List<String>)NativeRuntime.get(credential, "hosts");
	}

	private static List<String> hostList(JSONArray array) {
		List<String> hosts = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
			hosts.add(array.optString(i));
		return hosts;
	}

	/**
	 * Whether a credential serves a host. The host may be given as a URL or as host[:port][/path];
	 * a credential's host entry matches the same host name, and an entry "*.domain" matches the
	 * domain and every host under it (case is ignored).
	 */
	public static boolean verifyHostMatch(long credential, String host) {
		String name = hostName(host);
		if (name.isEmpty())
			return false;
		for (String entry : hosts(credential)) {
			String pattern = hostName(entry);
			if (pattern.equals(name))
				return true;
			if (pattern.startsWith("*.") && (name.endsWith(pattern.substring(1)) || name.equals(pattern.substring(2))))
				return true;
		}
		return false;
	}

	/** The host name of a URL or of host[:port][/path], lower case. */
	public static String hostName(String hostOrUrl) {
		String text = hostOrUrl.trim();
		if (text.contains("://")) {
			String host = Uri.parse(text).getHost();
			return host == null ? "" : host.toLowerCase(Locale.ROOT);
		}
		int end = text.length();
		for (char stop : new char[] {'/', ':'}) {
			int at = text.indexOf(stop);
			if (at >= 0 && at < end)
				end = at;
		}
		return text.substring(0, end).toLowerCase(Locale.ROOT);
	}
}
