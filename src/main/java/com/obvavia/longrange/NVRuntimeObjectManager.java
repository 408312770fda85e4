package com.obvavia.longrange;

import com.obvavia.runtime.NativeRuntime;
import com.obvavia.runtime.WebRuntime;

/** The runtime object manager's members, over its handle. */
public class NVRuntimeObjectManager {

	/** The running application's schema details, an object read through NVApplicationAppObject. */
	public static long getSchemaDetails(long runtimeObjectManager) {
		long handle = WebRuntime.handle(runtimeObjectManager, "schemaDetails");
		if (handle == 0) {
			handle = NativeRuntime.create(null);
			NativeRuntime.set(runtimeObjectManager, "schemaDetails", handle);
		}
		return handle;
	}
}
