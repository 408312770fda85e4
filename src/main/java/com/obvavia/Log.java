/*
 * Writes the app's messages and errors to Android's log at warning level, under the tag given as
 * where.
 */
package com.obvavia;

/** The app's error and diagnostic log, over Android's. */
public class Log {

	public static void log(String where, String message) {
		android.util.Log.w(where, message);
	}

	public static void log(String where, Throwable error) {
		android.util.Log.w(where, error);
	}

	public static void log(String where, Throwable error, String message) {
		android.util.Log.w(where, message, error);
	}

	/**
	 * Logs as "what: value", so what = "id" and value = "7" give "id: 7".
	 */
	public static void log(String where, String value, String what) {
		android.util.Log.w(where, what + ": " + value);
	}
}
