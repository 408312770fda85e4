package com.obvavia;

import android.hardware.Camera;

public class ObjectUtil {

	/** Disposes or releases the object, if there is one; returns null for the caller to store. */
	@SuppressWarnings("deprecation")
	public static <T> T dispose(T object) {
		if (object instanceof Disposable)
			((Disposable)object).dispose();
		else if (object instanceof Camera)
			((Camera)object).release();
		return null;
	}
}
