/*
 * Exposes DES encryption in CBC or ECB mode and RSA public-key encryption to native callers. Each
 * returns the ciphertext bytes, or null on failure. Both DES entry points share desEncrypt, which
 * picks the transformation from a mode constant. DES adds no padding, so the input length must be
 * a multiple of the 8-byte block; otherwise doFinal throws IllegalBlockSizeException, which is
 * caught and yields null. The RSA path builds a public key from raw unsigned modulus and exponent
 * bytes.
 */
package com.obvavia.nativepeers;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography {
	
	/**
	 * These are mode selectors for desEncrypt; any value other than CBC_MODE falls through to ECB.
	 */
	public static int ECB_MODE = 1;
	public static int CBC_MODE = 2;
	
	private static byte[] desEncrypt(int mode, byte[] data, byte[] key, byte[] iv) {
		SecretKey secretKey = null;
		try {
			secretKey = new SecretKeySpec(key, "DES");
			Cipher cipher;
			if (mode == CBC_MODE) {
				// set up the cipher for CBC
				cipher = Cipher.getInstance("DES/CBC/NoPadding");
				if (iv == null || iv.length == 0) {
					// IV value is not supplied create one that is 0 filled so it can be used in an initializer
					iv = new byte[8];
					for ( int i = 0; i < iv.length; i++)
						iv[i] = 0;
				}
				IvParameterSpec params = new IvParameterSpec(iv);
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, params);
			}
			else {
				// use ECB
				cipher = Cipher.getInstance("DES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			}

			// getOutputSize gives the buffer size to reserve. update fills the buffer from offset
			// 0, and doFinal writes any remaining bytes starting at outputLen.
			int outSize = cipher.getOutputSize(data.length);
			byte[] encryptedNumber = new byte[outSize];
			
			int outputLen = cipher.update(data, 0, data.length, encryptedNumber, 0 );
			//add the rest of the bytes
			outputLen += cipher.doFinal(encryptedNumber, outputLen);
			

			// If fewer bytes were written than were reserved, they are copied into an array of
			// exact size so that no unused trailing bytes are returned.
			if (outputLen < outSize) {
				byte[] encryptedNoPadding = new byte[outputLen];
				for (int i = 0; i < outputLen; i++) {
					encryptedNoPadding[i] = encryptedNumber[i];
				}
				encryptedNumber = encryptedNoPadding;
			}

			return encryptedNumber;
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		} catch (NoSuchPaddingException ex) {
			ex.printStackTrace();
		} catch (InvalidKeyException ex) {
			ex.printStackTrace();
		} catch (ShortBufferException ex) {
			ex.printStackTrace();
		} catch (BadPaddingException ex) {
			ex.printStackTrace();
		} catch (IllegalBlockSizeException ex) {
			ex.printStackTrace();
		} catch (InvalidAlgorithmParameterException ex) {
			ex.printStackTrace();
		}
		// Each checked crypto exception is printed and ends here with null. Runtime exceptions,
		// such as one caused by a null data array, are not caught and propagate to the caller.
		return null;
	}

	public static byte[] NI_DECCBCEncrypt(byte[] data, byte[] key, byte[] iv) {
		return desEncrypt(CBC_MODE, data, key, iv);
	}

	public static byte[] NI_DECECBEncrypt(byte[] data, byte[] key) {
		return desEncrypt(ECB_MODE, data, key, null);
	}

	public static byte[] NI_RSAEncrypt(byte[] data, byte[] modulus, byte[] exponent) 
	{
		try  
		{  
			// Signum 1 reads the bytes as a positive big-endian number, so a set leading bit
			// cannot make the value negative; for example, the single byte 0x80 reads as 128, not
			// -128.
			BigInteger mb = new BigInteger(1, modulus);  
			BigInteger eb = new BigInteger(1, exponent);
			
			KeyFactory kf = KeyFactory.getInstance("RSA");  
			RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(mb, eb));  
			
			// PKCS#1 v1.5 padding limits the input to the modulus length minus 11 bytes. For a
			// 2048-bit key that is 256 - 11 = 245 bytes, and longer input throws and ends in null.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);  
			return cipher.doFinal(data);  
		}   
		catch (Exception e)   
		{  
			// Unlike desEncrypt, this catch also covers runtime exceptions, so any failure returns
			// null.
			e.printStackTrace();  
			return null;
		} 
		
	}
	
}
