package com.obvavia;

/** The object posted with a notification. */
public class NotificationArgument {

	private final Object mObject;

	public NotificationArgument(Object object) {
		mObject = object;
	}

	public Object getObject() {
		return mObject;
	}
}
