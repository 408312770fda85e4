package com.obvavia;

/** A strong reference to a native object, given back on dispose. */
public class CppObjectReference implements Disposable {

	private final ReferenceToNativeObject mRef;

	/**
	 * @param addRef false for a new object whose reference the caller already holds (it is taken over),
	 * true to add a reference of its own.
	 */
	public CppObjectReference(long cppObject, boolean addRef) {
		mRef = addRef ? ReferenceToNativeObject.createStrong(cppObject)
				: ReferenceToNativeObject.createStrongFromNew(cppObject);
	}

	public long getCppObject() {
		return mRef.nativeObject();
	}

	@Override
	public void dispose() {
		mRef.dispose();
	}
}
