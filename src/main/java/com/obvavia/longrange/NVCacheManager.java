package com.obvavia.longrange;

import com.obvavia.runtime.NativeRuntime;

/** The cache manager's members, over its handle. */
public class NVCacheManager {

	/**
	 * The logical folder (in ApplicationFileSystem) holding the application's resource files of
	 * that kind; the runtime installs them at the root of the application folder.
	 */
	public static String getApplicationResourceFilesFolderPath(long cacheManager, int kind) {
		return NativeRuntime.get(cacheManager, "applicationResourceFilesFolderPath", "");
	}
}
