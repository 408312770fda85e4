/*
 * Part of the stand-in for the app's native runtime (see NativeRuntime): the address cache that
 * the map element reaches through LRMap's addressCache natives. Keys and values are the runtime's
 * Object[] forms (a place and its placemark); the entries last as long as the process.
 */
package com.obvavia.runtime;

import com.obvavia.Application;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AddressCache {

	private static final Map<List<Object>, Object[]> sEntries = new HashMap<>();

	private AddressCache() {
	}

	/** A handle to the open cache. */
	public static long open() {
		return NativeRuntime.create(sEntries);
	}

	public static Object[] get(long handle, Object[] key) {
		synchronized (sEntries) {
			return entries(handle).get(Arrays.asList(key));
		}
	}

	public static void put(long handle, Object[] key, Object[] value) {
		synchronized (sEntries) {
			entries(handle).put(Arrays.asList(key.clone()), value);
		}
		Application.trace("runtime: address cache " + NativeRuntime.describe(key) + " = " + NativeRuntime.describe(value));
	}

	public static void close(long handle) {
		NativeRuntime.release(handle);
	}

	@SuppressWarnings("unchecked")
	private static Map<List<Object>, Object[]> entries(long handle) {
		return (Map<List<Object>, Object[]>)NativeRuntime.object(handle);
	}
}
