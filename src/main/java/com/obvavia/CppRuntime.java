package com.obvavia;

import com.obvavia.runtime.NativeRuntime;

/** Reference counting of the native runtime's objects. */
public class CppRuntime {

	public static void retainObject(long nativeObject) {
		NativeRuntime.retain(nativeObject);
	}

	public static void releaseObject(long nativeObject) {
		NativeRuntime.release(nativeObject);
	}
}
