package com.obvavia.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.obvavia.Application;
import com.obvavia.ui.Activity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads NFC tags through Android's NFC adapter: while reading, tags found go to the main activity as
 * new intents (foreground dispatch) and each one reaches the listener: the text of its NDEF text record
 * ("text/plain"), else its id in hex.
 */
public class Nfc implements Activity.OnNewIntentListener {

	public interface Listener {
		/** compatibleFormat: the tag carries an NDEF text record, which is the value; else the value is the tag id. */
		void onReceive(boolean compatibleFormat, String type, String value);
	}

	/** The reader that has the foreground dispatch, or null. */
	private static Nfc sReading;

	private Listener mListener;

	private static NfcAdapter adapter() {
		return NfcAdapter.getDefaultAdapter(Application.getAppContext());
	}

	public boolean hasDevice() {
		return adapter() != null;
	}

	public boolean isEnabled() {
		NfcAdapter adapter = adapter();
		return adapter != null && adapter.isEnabled();
	}

	/** Starts reading (ending another reader's reading); false when there is no enabled NFC adapter. */
	public boolean startRead(Listener listener) {
		if (!isEnabled())
			return false;
		if (sReading != null)
			sReading.stop();
		Activity activity = Application.getMainActivity();
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
		adapter().enableForegroundDispatch(activity, pending, null, null);
		activity.addOnNewIntentListener(this);
		mListener = listener;
		sReading = this;
		return true;
	}

	public void stop() {
		if (sReading != this)
			return;
		sReading = null;
		mListener = null;
		Activity activity = Application.getMainActivity();
		activity.removeOnNewIntentListener(this);
		NfcAdapter adapter = adapter();
		try {
			if (adapter != null)
				adapter.disableForegroundDispatch(activity);
		} catch (IllegalStateException e) {
			// The activity is no longer resumed: Android ended the dispatch when it paused.
		}
	}

	/** A new intent of the main activity: a tag found goes to the listener. */
	@Override
	public void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if (!(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)))
			return;
		String text = textOf(intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
		if (text != null)
			mListener.onReceive(true, "text/plain", text);
		else
			mListener.onReceive(false, null, hex(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)));
	}

	/** The text of the first NDEF text record of the messages, or null. */
	private static String textOf(Parcelable[] messages) {
		if (messages == null)
			return null;
		for (Parcelable message : messages) {
			for (NdefRecord record : ((NdefMessage)message).getRecords()) {
				if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
					byte[] payload = record.getPayload();
					// Status byte: bit 7 UTF-16, bits 0-5 the length of the language code that follows.
					int start = 1 + (payload[0] & 0x3F);
					return new String(payload, start, payload.length - start,
							(payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private static String hex(byte[] id) {
		StringBuilder text = new StringBuilder();
		if (id != null) {
			for (byte b : id)
				text.append(String.format("%02X", b));
		}
		return text.toString();
	}
}
