package com.obvavia.io;

/** Helpers for '/'-separated paths and URLs. */
public class PathUtil {

	/** dir and name joined by one '/'; either may be empty. */
	public static String combinePath(String dir, String name) {
		if (dir == null || dir.isEmpty())
			return name;
		if (name == null || name.isEmpty())
			return dir;
		boolean dirSlash = dir.endsWith("/");
		boolean nameSlash = name.startsWith("/");
		if (dirSlash && nameSlash)
			return dir + name.substring(1);
		return dirSlash || nameSlash ? dir + name : dir + "/" + name;
	}

	/** The path up to its last '/' (excluded); "" when it has none. */
	public static String getDirectoryName(String path) {
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	/** The extension of the path's last part, without the dot; "" when it has none. */
	public static String getExtension(String path) {
		if (path == null)
			return "";
		int dot = path.lastIndexOf('.');
		return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1);
	}
}
