package com.obvavia;

/** This class provides an encapsulation of a "reference to a C++ object" that is used
 * in various bindings of Android Java classes to native objects.
 * 
 *  There are 2 types of instances of this class:
 *  
 *  1. A "weak reference" to a NativeObject - this doesn't add a ref count. --- This should be renamed as it isn't weak so much as latent.
 *      The underlying C++ object can be destroyed by other means without this knowing.
 *  2. A "strong" reference (that is, one that holds a C++ "strong reference").  In this case, the C++ run-time 
 *     is holding one ref-count on the underlying C++ object and so it is guaranteed valid until we release that 
 *     reference.
 *  
 */
public class ReferenceToNativeObject implements Disposable
{

   private long mNativeObject;
   /**
    * Only a strong reference gives back a C++ count when it is cleared. A weak one never changes
    * the native count.
    */
   private boolean mStrongReferenceToNativeObj = false;

   /**  Private constructor - rely on the static factory. */
   private
   ReferenceToNativeObject(long nativeObject, boolean bIsStrongRef, boolean bAddRefCountIfStrong)
   {
      mNativeObject = nativeObject;
      mStrongReferenceToNativeObj = bIsStrongRef;
      // createStrongFromNew skips this retain because the caller already holds the count for a
      // brand-new object.
      if ((bIsStrongRef) && bAddRefCountIfStrong)
      {
         // C++ ref count - this is our reference on it.
         CppRuntime.retainObject(nativeObject);
      }
   }
   
   /** Create an empty [weak] reference. */
   static
   public ReferenceToNativeObject createNull()
   {
      return new ReferenceToNativeObject(0, false, false);
   }

   /** Create a reference to a native object using a weak reference WITHOUT adding a ref count. */
   static
   public ReferenceToNativeObject createWeak(long nativeObject) {
      return new ReferenceToNativeObject(nativeObject, false, false);
   }
   
   /** Create a reference to a native object using a strong reference, ADDING a ref count.
    * Object will not be destroyed until this is released. 
    */
   static
   public ReferenceToNativeObject createStrong(long nativeObject)
   {
      return new ReferenceToNativeObject(nativeObject, true, true);
   }

   /** Create a reference to a native object using a strong reference, NOT ADDING a ref count.
    * Use this for brand-new objects where a reference count has been implied already.
    */
   static
   public ReferenceToNativeObject createStrongFromNew(long nativeObject)
   {
      return new ReferenceToNativeObject(nativeObject, true, false);
   }

   /** Adds a C++ reference to the native object, if there is one. */
   public void addRefCount()
   {
      // Neither this nor releaseRefCount checks the strong flag. Calling either on a weak
      // reference changes a count this object does not own.
      if (mNativeObject != 0) CppRuntime.retainObject(mNativeObject);
   }
   
   /** Releases a C++ reference on the native object, if there is one. */
   public void releaseRefCount() {
      if (mNativeObject != 0) CppRuntime.releaseObject(mNativeObject);
   }

   public long nativeObject() { return mNativeObject; }

   /** Is this reference to null? */
   public boolean isNull() {
      return (nativeObject() == 0);
   }
   /** Does this reference refer to a native object? */
   public boolean hasNativeObject() {
      return (nativeObject() != 0);
   }

   /** Set this reference to null. */
   public void setToNull() {
      if (mNativeObject != 0) {
         // Release before zeroing, because releaseRefCount acts on mNativeObject.
         if (mStrongReferenceToNativeObj) releaseRefCount();
         mNativeObject = 0;
      }
   }

   /** Change this reference to a strong one to the object given - adds a ref count. */
   public void setStrong(long nativeObject) {
      // Clearing first gives back any strong count on the previous object before its pointer is
      // overwritten.
      setToNull();
      mStrongReferenceToNativeObj = true;
      mNativeObject = nativeObject;
      // Must follow the assignment, since addRefCount retains mNativeObject. Passing 0 retains
      // nothing but still leaves the reference marked strong.
      addRefCount();
   }
   /** Change this reference to a strong one to the object given - don't update new ref count. */
   public void setStrongFromNew(long nativeObject) {
      setToNull();
      mStrongReferenceToNativeObj = true;
      mNativeObject = nativeObject;
   }
   /** Change this reference to a weak one to the object given. */
   public void setWeak(long nativeObject) {
      setToNull();
      mStrongReferenceToNativeObj = false;
      mNativeObject = nativeObject;
   }

   /**
    * Equality uses only the native pointer, so a strong and a weak reference to the same object
    * are equal.
    */
   @Override
   public boolean equals(Object rhs) 
   {
      boolean rc = false;
      if (rhs instanceof ReferenceToNativeObject)
      {
         long compVal = this.nativeObject();
         long rhsVal = ((ReferenceToNativeObject)rhs).nativeObject();
         rc = (compVal == rhsVal);
      }
      return rc;
   }
   
   /** Implementation of Disposable. */
   @Override
   public void dispose() {
      // Repeated dispose calls are harmless: setToNull does nothing once the pointer is 0.
      setToNull();
   }


}
