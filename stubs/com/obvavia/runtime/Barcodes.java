/*
 * Part of the runtime stand-in (the app's native C++ runtime is an engine and is not rebuilt here): the
 * barcode element's model values as LRBarcode's natives read them, and the beep and vibration the runtime
 * plays for a read, through Android's tone and vibrator services.
 */
package com.obvavia.runtime;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.obvavia.Application;

public final class Barcodes {

	private static ToneGenerator sTone;

	private Barcodes() {
	}

	/** The texts of the element's value; an entry is a text, or {text, source, format id} as _setValue writes it. */
	public static String[] values(long handle) {
		Object[] entries = NativeRuntime.get(handle, "value", new Object[0]);
		String[] values = new String[entries.length];
		for (int i = 0; i < entries.length; i++)
			values[i] = String.valueOf(entries[i] instanceof Object[] ? ((Object[])entries[i])[0] : entries[i]);
		return values;
	}

	/** A list property of numbers as ints (none when it is not set). */
	public static int[] ints(long handle, String name) {
		Object[] entries = NativeRuntime.get(handle, name, new Object[0]);
		int[] ints = new int[entries.length];
		for (int i = 0; i < entries.length; i++)
			ints[i] = ((Number)entries[i]).intValue();
		return ints;
	}

	/** A list property as strings, or null when it is not set. */
	public static String[] strings(long handle, String name) {
		Object[] entries = NativeRuntime.get(handle, name, null);
		if (entries == null)
			return null;
		String[] strings = new String[entries.length];
		for (int i = 0; i < entries.length; i++)
			strings[i] = String.valueOf(entries[i]);
		return strings;
	}

	/** A short beep and vibration for a read; recorded as the element's event "playBeepAndVibration". */
	public static void playBeepAndVibration(long handle) {
		NativeRuntime.event(handle, "playBeepAndVibration");
		if (sTone == null)
			sTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		sTone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		Vibrator vibrator = (Vibrator)Application.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null && vibrator.hasVibrator())
			vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
	}
}
