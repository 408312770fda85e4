package com.obvavia;

import java.util.ArrayList;
import java.util.List;

/** Owns references to reference-counted objects: each one added is released through it. */
public class ReferenceCountedObjectTracker<V> {

	private final List<ReferenceCountedObject<V>> mObjects = new ArrayList<>();

	/** Takes over one reference of the object. */
	public void add(ReferenceCountedObject<V> object) {
		mObjects.add(object);
	}

	/** Gives back the reference that was added for the object. */
	public void release(ReferenceCountedObject<V> object) {
		if (mObjects.remove(object))
			object.release();
	}
}
