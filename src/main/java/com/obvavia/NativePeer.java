package com.obvavia;

/** A Java object that the native runtime created and holds by its handle. */
public abstract class NativePeer {

	private long mPeer;

	public long peer() {
		return mPeer;
	}

	public boolean hasPeer() {
		return mPeer != 0;
	}

	public void setNativePeer(long peer) {
		mPeer = peer;
	}

	public static void runOnMainThread(Runnable runnable, boolean wait) {
		Application.runOnMainThread(runnable, wait);
	}
}
