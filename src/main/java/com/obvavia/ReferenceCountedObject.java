package com.obvavia;

/**
 * A reference-counted wrapper of a value. It is created holding one reference; when the last one
 * is released the value is disposed (see disposeObject) and the wrapper leaves the container that
 * caches it.
 */
public class ReferenceCountedObject<V> {

	private V mObject;
	private int mRefCount = 1;
	private Object mKey;
	private ReferenceCountedObjectContainer<?, V> mContainer;

	public ReferenceCountedObject(V object) {
		mObject = object;
	}

	public V getObject() {
		return mObject;
	}

	public synchronized void addRef() {
		mRefCount++;
	}

	/** Drops one reference; the last one disposes the value. */
	public synchronized void release() {
		if (mRefCount == 0)
			return;
		if (--mRefCount == 0) {
			if (mContainer != null)
				mContainer.removeKey(mKey);
			disposeObject(mObject);
			mObject = null;
		}
	}

	public synchronized boolean isDisposed() {
		return mRefCount == 0;
	}

	/** Called by the container that caches this object under the (normalised) key. */
	public void setKeyAndContainer(Object key, ReferenceCountedObjectContainer<?, V> container) {
		mKey = key;
		mContainer = container;
	}

	/** Frees the value when the last reference goes; nothing to do for plain objects. */
	protected void disposeObject(V object) {
	}
}
