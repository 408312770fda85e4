/*
 * Stand-in for the app's native C++ runtime, which is an engine and is not rebuilt here.
 * It keeps the one table of native handles: each handle has a reference count, the Java object
 * bound to it (an element or a peer) and its model, a map of property name to value. Every value
 * written and every event recorded is also written to the app's trace.
 */
package com.obvavia.runtime;

import com.obvavia.Application;
import com.obvavia.NativePeer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeRuntime {

	private static final class Entry {
		int refCount = 1;
		Object object;
		final Map<String, Object> model = new HashMap<>();
	}

	private static final Map<Long, Entry> sTable = new HashMap<>();
	private static long sNextHandle = 1;

	private NativeRuntime() {
	}

	/** A new handle with one reference, an empty model, bound to object (which may be null). */
	public static synchronized long create(Object object) {
		long handle = sNextHandle++;
		Entry entry = new Entry();
		entry.object = object;
		sTable.put(handle, entry);
		return handle;
	}

	/** Creates the handle of a peer that the runtime asks for (a service peer such as NfcFeature) and binds the two. */
	public static <T extends NativePeer> T newPeer(T peer) {
		peer.setNativePeer(create(peer));
		return peer;
	}

	public static synchronized boolean exists(long handle) {
		return sTable.containsKey(handle);
	}

	public static synchronized Object object(long handle) {
		Entry entry = sTable.get(handle);
		return entry == null ? null : entry.object;
	}

	/** The model of a handle; a handle that is not (or no longer) in the table has none. */
	public static synchronized Map<String, Object> model(long handle) {
		return entry(handle).model;
	}

	public static synchronized void retain(long handle) {
		entry(handle).refCount++;
	}

	/** Drops one reference; the handle leaves the table when none are left. */
	public static synchronized void release(long handle) {
		Entry entry = entry(handle);
		if (--entry.refCount <= 0)
			sTable.remove(handle);
	}

	public static synchronized int refCount(long handle) {
		Entry entry = sTable.get(handle);
		return entry == null ? 0 : entry.refCount;
	}

	public static synchronized Object get(long handle, String name) {
		return model(handle).get(name);
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T get(long handle, String name, T defaultValue) {
		Object value = model(handle).get(name);
		return value == null ? defaultValue : (T)value;
	}

	public static boolean getBoolean(long handle, String name) {
		return get(handle, name, Boolean.FALSE);
	}

	public static int getInt(long handle, String name) {
		return ((Number)get(handle, name, (Object)0)).intValue();
	}

	public static String getString(long handle, String name) {
		Object value = get(handle, name);
		return value == null ? null : value.toString();
	}

	/** Writes a property of the handle's model and traces it. */
	public static void set(long handle, String name, Object value) {
		synchronized (NativeRuntime.class) {
			model(handle).put(name, value);
		}
		Application.trace("runtime: " + handle + "." + name + " = " + describe(value));
	}

	/** Records an event on the handle's model (list "events", each an Object[] {name, args...}) and traces it. */
	public static void event(long handle, String name, Object... args) {
		Object[] record = new Object[args.length + 1];
		record[0] = name;
		System.arraycopy(args, 0, record, 1, args.length);
		synchronized (NativeRuntime.class) {
			events(handle).add(record);
		}
		Application.trace("runtime: " + handle + " event " + name + describe(args));
	}

	/** The events recorded on a handle, oldest first. */
	@SuppressWarnings("unchecked")
	public static synchronized List<Object[]> events(long handle) {
		return (List<Object[]>)model(handle).computeIfAbsent("events", k -> new ArrayList<Object[]>());
	}

	/** The arguments of the last event of that name on the handle, or null. */
	public static synchronized Object[] lastEvent(long handle, String name) {
		List<Object[]> events = events(handle);
		for (int i = events.size() - 1; i >= 0; i--) {
			Object[] record = events.get(i);
			if (name.equals(record[0]))
				return Arrays.copyOfRange(record, 1, record.length);
		}
		return null;
	}

	private static Entry entry(long handle) {
		Entry entry = sTable.get(handle);
		if (entry == null)
			throw new IllegalStateException("no native object " + handle);
		return entry;
	}

	static String describe(Object value) {
		if (value instanceof Object[])
			return Arrays.deepToString((Object[])value);
		if (value instanceof int[])
			return Arrays.toString((int[])value);
		if (value instanceof byte[])
			return "byte[" + ((byte[])value).length + "]";
		return String.valueOf(value);
	}
}
