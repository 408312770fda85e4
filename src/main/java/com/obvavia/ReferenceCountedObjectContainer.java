package com.obvavia;

import java.util.HashMap;

/**
 * A generic class to allow binding a new object to a key. The intent is to be able
 * to use cheap management objects to wrap the real underlying values to do reference-counted caching of them.
 */
public class ReferenceCountedObjectContainer<T, V>
{
   public interface Factory<V> {
      ReferenceCountedObject<V> createReferenceCountedObject(Object requestedKey);
   }

   /**
    * Keys are stored normalised: get() trims and lower-cases String keys, so removeKey() only
    * matches when given that stored form, e.g. "foo" rather than " Foo ".
    */
   private final HashMap<T, ReferenceCountedObject<V>> mMap = new HashMap<T, ReferenceCountedObject<V>>();
   private Factory<V> mFactory;

   public ReferenceCountedObjectContainer(Factory<V> factory) {
      mFactory = factory;
   }
   public int size() {
      return mMap.size();
   }

   public boolean isEmpty() {
      return (size() == 0);
   }

   /** Remove a key from the cache. */
   public void removeKey(Object key) {
            mMap.remove(key);
   }

   /** Shorthand - see get(). */
   public V getObject(T rawKey) {
      return getObject(rawKey, null); 
   }


   public V getObject(T rawKey, ReferenceCountedObjectTracker<V> rcTracker)
   {
      ReferenceCountedObject<V> ref = get(rawKey, rcTracker);
      return (ref != null) ? ref.getObject() : null; 
   }

   /**
    * Returns the ReferenceCountedObject wrapping the underlying value but not the underlying value itself.
    * Useful for when you want to pass the reference to another call to add it to a ReferenceCountedObjectTracker.
    *
    * If rcTracker is given, the returned object is added to it, but the tracker is not cleaned out.
    */
   public ReferenceCountedObject<V> get(T rawKey, ReferenceCountedObjectTracker<V> rcTracker)
   {
      // Normalise the key: Lower case, trimmed, no nulls if empty.
      boolean bRawKeyIsValid = (rawKey != null);
      Object keyToUse = rawKey;
      // Example: " Foo " is stored as "foo". A blank or all-whitespace string counts as no key,
      // and get() returns null without calling the factory.
      if (rawKey instanceof String)
      {
         String strKey = StringUtil.keystr((String)rawKey);
         bRawKeyIsValid = !StringUtil.isNullOrEmpty(strKey, true);
         keyToUse = strKey;
      }

      ReferenceCountedObject<V> rChosen = null;
      if (bRawKeyIsValid)
      {
         // Find or allocate.
         ReferenceCountedObject<V> rRec = mMap.get(keyToUse);
         // A disposed entry counts as absent; a new object is created and replaces it under the
         // same key.
         if ((rRec != null) && !rRec.isDisposed()) rChosen = rRec;

         if (rChosen == null)
         {
            // The factory gets the caller's raw key, not the normalised one. If it returns null,
            // nothing is cached and null is returned.
            rChosen = mFactory.createReferenceCountedObject(rawKey);
            if (rChosen != null)
            {
               rChosen.setKeyAndContainer(keyToUse, this);
               mMap.put((T) keyToUse, rChosen);
            }
         }
         else if (rcTracker != null)
         {
            // The object was found in the cache so we have a new reference.
            // If we're created we don't because we just use the one reference added during creation.
            // Tracker then OWNS and WILL RELEASE the last reference.
            rChosen.addRef();
         }

      }

      // A newly created object goes to the tracker without addRef, so the tracker takes over the
      // creation reference. A cached one was addRef'd above first.
      if ((rcTracker != null) && (rChosen != null)) rcTracker.add(rChosen);
      return rChosen;
   }
   
}
