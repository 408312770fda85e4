/*
 * Answers native queries about the device: its screen size category, portrait resolution in dp,
 * orientation, language, country, OS version and model name. Each method reads the current
 * configuration, default locale or build constants when it is called, and nothing is cached.
 */
package com.obvavia.nativepeers;

import android.content.res.Configuration;

import com.obvavia.Application;
import com.obvavia.drawing.DefaultDimensions;
import com.obvavia.drawing.Size;

import java.nio.ByteBuffer;
import java.util.Locale;

class DeviceInfo {



	/**
	 * Maps the configuration's size bits to a value from 0 to 3. An undefined or unrecognised size
	 * also returns 0, the same value as small.
	 */
	protected static int NI_screenSizeCategory() {

		Configuration configuration = Application.getAppContext().getResources().getConfiguration();
		// screenLayout packs several fields together; the mask keeps only the size bits.
		int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return 0; // Small
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return 1; // Normal
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return 2; // Large
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return 3; // Extra large
		default:
			return 0;
		}
	}

	protected static void NI_screenPortraitResolution(ByteBuffer buffer) {
		// Report the portrait screen size in dp.
		Size portraitSize = DefaultDimensions.portraitScreenSize();
		// The int casts truncate the converted dp values toward zero.
		int logicalWidth = (int) Application.convertPixelToDp(portraitSize.getWidth());
		int logicalHeight = (int) Application.convertPixelToDp(portraitSize.getHeight());
		// The Size object is changed in place to hold dp values before it is serialized into the
		// caller's buffer.
		portraitSize.setWidth(logicalWidth);
		portraitSize.setHeight(logicalHeight);

		portraitSize.writeToByteBuffer(buffer);

	}


	protected static int NI_screenOrientation() {
		Configuration configuration = Application.getAppContext().getResources().getConfiguration();

		// Returns 1 for landscape, and also whenever a hardware keyboard is exposed, even in
		// portrait; otherwise it returns 0.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
			return 1;
		else
			return 0;
	}


	protected static String NI_currentSystemLanguage() {		
		String language = Locale.getDefault().getLanguage();
		// Three-letter language codes are cut to their first two characters; for example, "haw"
		// becomes "ha".
		if (language.length() > 2)
			return language.substring(0, 2);
		else
			return language;
	}

	protected static String NI_currentLocaleCountry() {
		// Returns an empty string when the default locale has no country.
		return Locale.getDefault().getCountry();
	}


	protected static String NI_deviceOperatingSystemVersion() {
		return android.os.Build.VERSION.RELEASE;
	}


	protected static String NI_deviceName() {		
		return android.os.Build.MODEL;	
	}


	protected static String NI_userDeviceName() {
		String userDeviceName;
		
		// Reads the user-visible device name through the main activity's content resolver.
		userDeviceName = android.provider.Settings.Global.getString(Application.getMainActivity().getContentResolver(), android.provider.Settings.Global.DEVICE_NAME);
		
		// Fall back to the model name when no user device name is set.
		if (userDeviceName == null || userDeviceName.isEmpty())
			userDeviceName = android.os.Build.MODEL;
		
		return userDeviceName;
	}
	
	
	protected static String NI_deviceId() {

		// Use the model name as the device id.
		String deviceId = android.os.Build.MODEL;	

		return deviceId;		
	}

}
