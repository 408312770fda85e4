/*
 * Part of the native runtime stand-in (see NativeRuntime): the runtime's side of an HTTP request
 * (nativepeers.HttpWebRequest). Each data fragment is recorded as an event and appended to the
 * request's whole body, kept on its model as "responseBody".
 */
package com.obvavia.runtime;

import java.util.Arrays;

public final class ResponseBody {

	private ResponseBody() {
	}

	/** Takes the first length bytes of data (the caller reuses its buffer). */
	public static void append(long peer, byte[] data, long length) {
		byte[] fragment = Arrays.copyOf(data, (int)length);
		byte[] body = NativeRuntime.get(peer, "responseBody", new byte[0]);
		byte[] whole = Arrays.copyOf(body, body.length + fragment.length);
		System.arraycopy(fragment, 0, whole, body.length, fragment.length);
		NativeRuntime.set(peer, "responseBody", whole);
		NativeRuntime.event(peer, "onDataFragmentReceived", fragment, length);
	}
}
