package com.obvavia.longrange;

import com.obvavia.Application;

import java.io.File;

/**
 * The application folder, where the app's own files live. Logical paths are relative to it
 * ("" and "/" are the folder itself).
 */
public class ApplicationFileSystem {

	public static String getAbsolutePathFromLogicalPath(String logicalPath) {
		File root = new File(Application.getAppContext().getFilesDir(), "app");
		root.mkdirs();
		return new File(root, logicalPath).getPath();
	}
}
