package com.obvavia;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Some string-related utilities that should be on all JDKs really :-).
 *
 */
public class StringUtil
{
   /**
    * Read once, when the class loads.
    */
   private static String mNewLine = System.getProperty("line.separator");

    /** Return value of line.separator JVM system property. */
    public static String newLine() {
        return mNewLine;
    }


   /** Shorthand - see other version of nullIfEmptyString. */
   public static String nullIfEmptyString(String val) {
      return nullIfEmptyString(val, false);
   }

   /** Return null instead of a zero-length string. You can also set the bAutoTrim parameter to true if you
    * want the returned string to have any whitespace trimmed from both ends. */
   public static String nullIfEmptyString(String val, boolean bAutoTrim) {
      // Null is returned unchanged. The trim happens before the length check, so "  " becomes null
      // only when bAutoTrim is true.
      if (val != null)
      {
         if (bAutoTrim) val = val.trim();
         if (val.length() == 0) val = null;
      }
      return val;
   }


   public static String trim(String val)
   {
      return (val != null) ? val.trim() : val;
   }
   
   
   
   /** Convenience around the better pure Java join that takes an array of strings.  Just turns
    * the strings into java objects and calls the real function. 
    * @param strSep Separator
    */
   static public String join(String strSep, boolean bAutoTrim, boolean bEmitEmpty, String[] aStrs)
   {
      // Convert the string[] to Object[] and call the real version below.

      Object[] aObjs = new Object[aStrs.length];

      // aStrs itself must not be null. Null elements are passed through and skipped by the Object
      // version.
      for (int idx = 0; idx < aObjs.length; idx++) aObjs[idx] = aStrs[idx];

      return join(strSep, bAutoTrim, bEmitEmpty, aObjs);
   }

   /** A simple alternative to the JDK8 String.join method etc.
    * @param strSep Separator
    * @param bEmitEmpty Whether null or empty items still get a separator
    */
   static public String join(String strSep, boolean bAutoTrim, boolean bEmitEmpty, Object... aObjs)
   {
      StringBuilder bldr = new StringBuilder();

      int num = 0;
      // Example: join(",", true, false, "a", null, " ", "b") gives "a,b". With bEmitEmpty true it
      // gives "a,,,b".
      for (Object obj : aObjs)
      {
         // Null and empty (or, when trimming, blank) items are never written out.
         String objString = null;
         if (obj != null)
         {
            objString = obj.toString();
            if (bAutoTrim) objString = objString.trim();
            if (objString.length() == 0) objString = null;
         }
         
         boolean bEmitOne = (objString != null);

         if (bEmitEmpty || bEmitOne)
         {
            // We have something to output and this is not the first
            // item we've seen - emit the separator before doing so.
            if (num > 0) bldr.append(strSep);

            // So we now have an item to output.
            num++;
         }
         
         if (bEmitOne) bldr.append(objString);
      }

      return bldr.toString();
   }

   
   static public boolean isNullOrEmpty(String str, boolean bAutoTrim)
   {
      if (str == null) return true;
      if (bAutoTrim) str = str.trim();
      return (str.length() == 0);
   }
   
   /** Convenience but consistent. If we get really picky about not offending any specific Turkish i-i situations, we can change it here. */
   // TODO: Other uses of toLowerCase() should go through here...
    static public String toLowerInvariant(String str) { return str.toLowerCase(java.util.Locale.ENGLISH); }
    /**
     * Locale.ENGLISH keeps "I" mapping to "i" whatever the device locale, so the same key always
     * gives the same result. Example: "  Foo " becomes "foo".
     */
    static public String keystr(String str)
    {
      // Note how null is  consistently preserved.
      return (str != null) ? StringUtil.toLowerInvariant(str.trim()) : str;
   }
   
   static public String ensureDoesNotStartWith(String str, String strPrefix, boolean bAutoTrim)
   {
      if (str != null)
      {
         if (bAutoTrim) str = str.trim();
         // strPrefix must not be null. Only one occurrence is removed: "//x" with prefix "/" gives
         // "/x".
         if (str.startsWith(strPrefix))
         {
            str = str.substring(strPrefix.length());
         }
      }
      return str; 
   }

   static public String ensureStartsWith(String str, String strPrefix, boolean bAutoTrim)
   {
      if (str != null)
      {
         if (bAutoTrim) str = str.trim();
         if (!str.startsWith(strPrefix))
         {
            str = strPrefix + str;
         }
      }
      return str; 
   }

   
   /**
    * If the given string is null or an empty string, it 
    * returns a string of the caller's choice (typically
    * a placeholder for an error).
    */
   public static String ensureNotEmpty(boolean bAutoTrim, String strCheckThis, String strReplaceWithThis)
   {
      return isNullOrEmpty(strCheckThis, bAutoTrim) ? strReplaceWithThis : strCheckThis;
   }
   
   /**
    * Copy maxLen bytes from the ByteBuffer into a byte array,
    * then return a string from the array, stopping early if
    * we encounter a null byte.   The point of this function
    * is to allow us to cope with strings fetched from C++
    * in the special case where we know the source is a null-
    * terminated C-string, but it may have trailing garbage
    * after the terminator.
    *
    * @param  aBuf - buffer containing the bytes
    * @param  maxLen - the maximum number of chars to take into
    *           the array
    * @return a possibly empty String which is guaranteed to not have
    *           trailing garbage
    */
   public static String extractNullTerminatedFromByteBuffer(
                                                    ByteBuffer aBuf,
                                                    int maxLen)
   {
      byte[] aBytes;
      // Exactly maxLen bytes are read from the buffer's position, advancing it. A negative maxLen
      // or fewer than maxLen remaining bytes throws.
      aBytes = new byte[maxLen];

      aBuf.get(aBytes);

      int i;
      for (i = 0; i < maxLen; ++i)
      {
         if (aBytes[i] == '\0')
         {
            break;
         }
      }

      // i is the index of the first zero byte, or maxLen if there is none. Example: bytes
      // 'a','b',0,'x' with maxLen 4 give "ab". Bytes are decoded with the platform default
      // charset.
      return new String(aBytes, 0, i);
   }

   /**
    * A simple helper function to guarantee the return of a non-null
    * string
    * @param str The string to check; may be null.
    * @return Either the string you passed, or an empty string.
    */
    public static String emptyStringIfNull(String str)
    {
       return (str != null) ? str : "";
    }
}
