/*
 * Reads named entries of the built-in configuration.
 */
package com.obvavia.longrange;

import com.obvavia.runtime.BuiltinConfiguration;

/** The runtime's built-in configuration. */
public class NVBuiltinConfiguration {

	/**
	 * A missing value, or any value but a case-insensitive "true", gives false.
	 */
	public static boolean allowCallPhone() {
		return Boolean.parseBoolean(BuiltinConfiguration.get("allowCallPhone"));
	}

	public static String sslPinningPubKeySHA256() {
		return BuiltinConfiguration.get("sslPinningPubKeySHA256");
	}
}
