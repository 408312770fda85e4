/*
 * Part of the native runtime stand-in (see NativeRuntime): the configuration that the full runtime
 * has built in. Here it is read once from the app's asset configuration.properties.
 */
package com.obvavia.runtime;

import com.obvavia.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class BuiltinConfiguration {

	private static Properties sValues;

	private BuiltinConfiguration() {
	}

	/** The value of a setting, "" when the file does not name it. */
	public static synchronized String get(String name) {
		if (sValues == null) {
			sValues = new Properties();
			try (InputStream in = Application.getAppContext().getAssets().open("configuration.properties")) {
				sValues.load(in);
			} catch (IOException e) {
				Application.trace("runtime: no built-in configuration: " + e);
			}
		}
		return sValues.getProperty(name, "");
	}
}
