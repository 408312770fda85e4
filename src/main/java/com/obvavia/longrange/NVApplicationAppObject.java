package com.obvavia.longrange;

import com.obvavia.runtime.NativeRuntime;

/** The application object's members (its developer and schema version), over its handle. */
public class NVApplicationAppObject {

	public static String getDeveloperID(long application) {
		return NativeRuntime.get(application, "developerID", "");
	}

	public static String getSchemaVersion(long application) {
		return NativeRuntime.get(application, "schemaVersion", "1");
	}
}
