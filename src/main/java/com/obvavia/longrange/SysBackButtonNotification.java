package com.obvavia.longrange;

/** Posted with LnsSysButtonDown; an observer that acts on the back key marks it handled. */
public class SysBackButtonNotification {
	private boolean mHandled;

	public void setHandled(boolean handled) {
		mHandled = handled;
	}

	public boolean isHandled() {
		return mHandled;
	}
}
