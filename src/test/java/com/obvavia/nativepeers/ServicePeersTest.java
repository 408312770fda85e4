/*
 * Calls the static NI_ entry points of Clipboard, Cryptography and DeviceInfo the way the
 * runtime's scripts would, once a Robolectric activity has set up the application context. Results
 * are checked against the Android clipboard, the JDK's own DES and RSA ciphers, and the device
 * configuration that Robolectric builds from each test's qualifiers.
 */
package com.obvavia.nativepeers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;

import com.obvavia.Application;
import com.obvavia.ui.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The runtime's calls of the service peers (its scripts are played here by calling NI_ methods). */
@RunWith(RobolectricTestRunner.class)
public class ServicePeersTest {

	private static final byte[] KEY = { 1, 35, 69, 103, -119, -85, -51, -17 };
	/**
	 * 16 bytes is exactly two 8-byte DES blocks, so the NoPadding modes accept it.
	 */
	private static final byte[] DATA = "16 bytes of text".getBytes();

	@Before
	public void startApp() {
		Robolectric.buildActivity(Activity.class).setup();
	}

	private static String clipboardText() {
		ClipboardManager clipboard = (ClipboardManager)Application.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads the first item of the primary clip, where each copy writes all of its rows as one
		// text.
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void copyPutsPlainTextAndHtmlRowsOnTheClipboardOneALine() {
		// Each row is {type, text, extra}; HTML rows are turned into plain text, and every kept
		// row ends with a newline.
		Clipboard.NI_copy(new Object[] { new Object[] { Clipboard.PLAIN_TEXT, "Order 42", null },
				new Object[] { Clipboard.HTML_TEXT, "<b>Bold</b> &amp; plain", null } });
		assertEquals("Order 42\nBold & plain\n", clipboardText());
	}

	@Test
	public void copySkipsEmptyShortNullAndImageRows() {
		// Empty rows, null rows, rows shorter than three elements, image rows and rows with null
		// text are all skipped; only the last row is kept.
		Clipboard.NI_copy(new Object[] { new Object[0], null, new Object[] { Clipboard.PLAIN_TEXT, "short" },
				new Object[] { Clipboard.IMAGE_DATA, "img", null }, new Object[] { Clipboard.PLAIN_TEXT, null, null },
				new Object[] { Clipboard.PLAIN_TEXT, "kept", null } });
		assertEquals("kept\n", clipboardText());
		// A null row array leaves the clipboard as it was.
		Clipboard.NI_copy(null);
		assertEquals("kept\n", clipboardText());
	}

	/**
	 * Reference ciphertext from the JDK for the same key and data.
	 */
	private static byte[] jdk(String transformation, IvParameterSpec iv) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		if (iv != null)
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"), iv);
		else
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"));
		return cipher.doFinal(DATA);
	}

	@Test
	public void desGivesTheBytesOfTheJdkCiphers() throws Exception {
		byte[] iv = { 9, 8, 7, 6, 5, 4, 3, 2 };
		assertArrayEquals(jdk("DES/ECB/NoPadding", null), Cryptography.NI_DECECBEncrypt(DATA, KEY));
		assertArrayEquals(jdk("DES/CBC/NoPadding", new IvParameterSpec(iv)), Cryptography.NI_DECCBCEncrypt(DATA, KEY, iv));
		// Both a null IV and an empty IV give the same bytes as an explicit 8-byte IV of zeros.
		byte[] zeroIv = jdk("DES/CBC/NoPadding", new IvParameterSpec(new byte[8]));
		assertArrayEquals(zeroIv, Cryptography.NI_DECCBCEncrypt(DATA, KEY, null));
		assertArrayEquals(zeroIv, Cryptography.NI_DECCBCEncrypt(DATA, KEY, new byte[0]));
	}

	@Test
	public void desOfAPartialBlockOrBadKeyGivesNull() {
		// Seven bytes is not a whole DES block and a 3-byte key is not a DES key; either one gives
		// null rather than an exception.
		assertNull(Cryptography.NI_DECECBEncrypt("7 bytes".getBytes(), KEY));
		assertNull(Cryptography.NI_DECCBCEncrypt(DATA, new byte[3], null));
	}

	@Test
	public void rsaWithModulusAndExponentDecryptsWithTheMatchingPrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey)pair.getPublic();
		// Modulus and exponent are passed as BigInteger.toByteArray output: big-endian two's
		// complement, which may include a leading zero byte.
		byte[] encrypted = Cryptography.NI_RSAEncrypt(DATA, pub.getModulus().toByteArray(),
				pub.getPublicExponent().toByteArray());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(DATA, cipher.doFinal(encrypted));
		// 200 bytes is more than PKCS#1 padding fits into a 1024-bit (128-byte) modulus, so null
		// is returned.
		assertNull(Cryptography.NI_RSAEncrypt(new byte[200], pub.getModulus().toByteArray(), BigInteger.valueOf(3).toByteArray()));
	}

	@Test
	@Config(qualifiers = "en-rUS-w700dp-h400dp-xlarge-land-xhdpi")
	public void deviceInfoComesFromTheConfiguration() {
		// w700dp-h400dp, xlarge and land give size category 3 and orientation 1.
		assertEquals(3, DeviceInfo.NI_screenSizeCategory());
		assertEquals(1, DeviceInfo.NI_screenOrientation());
		ByteBuffer buffer = ByteBuffer.allocate(8);
		// The portrait resolution puts the shorter side first: 400 as an int at offset 0 and 700
		// at offset 4.
		DeviceInfo.NI_screenPortraitResolution(buffer);
		assertEquals(400, buffer.getInt(0));
		assertEquals(700, buffer.getInt(4));
		assertEquals(android.os.Build.VERSION.RELEASE, DeviceInfo.NI_deviceOperatingSystemVersion());
		assertEquals(android.os.Build.MODEL, DeviceInfo.NI_deviceName());
		assertEquals(android.os.Build.MODEL, DeviceInfo.NI_deviceId());
	}

	@Test
	@Config(qualifiers = "small-port")
	public void smallPortraitScreen() {
		// small and port give 0 for both size category and orientation.
		assertEquals(0, DeviceInfo.NI_screenSizeCategory());
		assertEquals(0, DeviceInfo.NI_screenOrientation());
	}

	@Test
	public void languageIsCutToTwoLettersAndCountryIsTheLocales() {
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("fil", "PH"));
			// The three-letter language "fil" is cut to its first two letters, while the country
			// comes from the locale unchanged.
			assertEquals("fi", DeviceInfo.NI_currentSystemLanguage());
			assertEquals("PH", DeviceInfo.NI_currentLocaleCountry());
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void userDeviceNameFallsBackToTheModel() {
		assertEquals(android.os.Build.MODEL, DeviceInfo.NI_userDeviceName());
		// Once the global device name setting is set, it is returned in place of the model.
		Settings.Global.putString(Application.getAppContext().getContentResolver(), Settings.Global.DEVICE_NAME, "Front desk");
		assertEquals("Front desk", DeviceInfo.NI_userDeviceName());
	}
}
