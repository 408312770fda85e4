/*
 * Stand-in for the Honeywell scanner SDK (com.honeywell.aidc), which drives the scan engine of a Honeywell
 * device. One device with one scan engine is attached; only one reader may claim it at a time. A read
 * comes when a person pulls the trigger: BarcodeReader.pullTrigger, the one input method added here.
 */
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BarcodeReader {

	public interface BarcodeListener {
		void onBarcodeEvent(BarcodeReadEvent event);

		void onFailureEvent(BarcodeFailureEvent event);
	}

	public interface TriggerListener {
		void onTriggerEvent(TriggerStateChangeEvent event);
	}

	/** The reader that holds the device's scan engine, or null. */
	private static BarcodeReader sClaimedBy;

	private final List<BarcodeListener> mBarcodeListeners = new ArrayList<>();
	private final List<TriggerListener> mTriggerListeners = new ArrayList<>();
	private final Map<String, Object> mProperties = new HashMap<>();
	private boolean mClosed;

	BarcodeReader() {
	}

	/**
	 * A person pulls the device's trigger with a barcode holding data in front of the engine (null:
	 * nothing readable in front of it). The reader that claimed the engine gets the read, or a failure.
	 */
	public static void pullTrigger(String data, String aimId) {
		BarcodeReader reader = sClaimedBy;
		if (reader == null)
			return;
		for (TriggerListener listener : new ArrayList<>(reader.mTriggerListeners))
			listener.onTriggerEvent(new TriggerStateChangeEvent());
		for (BarcodeListener listener : new ArrayList<>(reader.mBarcodeListeners)) {
			if (data == null)
				listener.onFailureEvent(new BarcodeFailureEvent());
			else
				listener.onBarcodeEvent(new BarcodeReadEvent(data, aimId));
		}
	}

	public synchronized void claim() {
		if (mClosed)
			throw new IllegalStateException("Reader closed");
		synchronized (BarcodeReader.class) {
			if (sClaimedBy != null && sClaimedBy != this)
				throw new IllegalStateException("Scanner unavailable: claimed by another reader");
			sClaimedBy = this;
		}
	}

	public void release() {
		synchronized (BarcodeReader.class) {
			if (sClaimedBy == this)
				sClaimedBy = null;
		}
	}

	public void close() {
		release();
		mClosed = true;
		mBarcodeListeners.clear();
		mTriggerListeners.clear();
	}

	private void checkClaimed() {
		if (sClaimedBy != this)
			throw new IllegalStateException("Scanner not claimed");
	}

	/** Software trigger: aimer, illumination and decoding follow it while the reader holds the engine. */
	public void aim(boolean on) {
		checkClaimed();
	}

	public void light(boolean on) {
		checkClaimed();
	}

	public void decode(boolean on) {
		checkClaimed();
	}

	public void setProperty(String name, String value) {
		mProperties.put(name, value);
	}

	public void setProperties(Map<String, Object> properties) {
		mProperties.putAll(properties);
	}

	public void addBarcodeListener(BarcodeListener listener) {
		mBarcodeListeners.add(listener);
	}

	public void removeBarcodeListener(BarcodeListener listener) {
		mBarcodeListeners.remove(listener);
	}

	public void addTriggerListener(TriggerListener listener) {
		mTriggerListeners.add(listener);
	}

	public void removeTriggerListener(TriggerListener listener) {
		mTriggerListeners.remove(listener);
	}
}
