package com.obvavia.longrange;

import com.obvavia.runtime.WebRuntime;

/** The runtime's system objects, by handle. */
public class Sys {

	public static long getRuntimeObjectManager() {
		return WebRuntime.object("runtimeObjectManager");
	}

	public static long getCacheManager() {
		return WebRuntime.object("cacheManager");
	}
}
