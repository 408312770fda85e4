/*
 * Adapts a Honeywell AIDC hardware reader to the app's BarcodeScanner interface. initAsync shows a
 * busy indicator, subscribes to pause and resume notifications and creates the AidcManager
 * asynchronously. Its callback connects to the first listed reader and reports to the init
 * listener, while a 5000 ms timeout reports failure if no reader exists by then. Reads arrive in
 * onBarcodeEvent and are posted to the main thread for the scanner listener; in single-scan mode
 * the first read also stops scanning and signals shutdown. Pausing releases the reader's claim and
 * resuming claims it again. destroy detaches and closes everything.
 */
package com.obvavia.barcode.honeywell;

import android.os.Build;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeDeviceConnectionEvent;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.BarcodeReaderInfo;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.obvavia.Application;
import com.obvavia.Notification;
import com.obvavia.NotificationArgument;
import com.obvavia.NotificationObserver;
import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.longrange.BusyHandle;
import com.obvavia.longrange.SharedUI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HoneywellScanner implements BarcodeScanner, AidcManager.BarcodeDeviceListener,
		BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
	private final Observer mObserver = new Observer();
	private boolean mPaused;
	private AidcManager mAidcManager;
	private BarcodeReader mBarcodeReader;
	/**
	 * Name of the connected reader, compared ignoring case so that connecting the same reader
	 * again does nothing.
	 */
	private  String mConnectedScanner;
	//keep the init listener to be called after the connection is enabled
	BarcodeScannerInitListener mBarcodeScannerInitListener;
	/**
	 * Dismissed either by the created callback or by the timeout, whichever finishes
	 * initialisation.
	 */
	BusyHandle mBusyHandle;
	
	@Override
	public void initAsync(final BarcodeScannerInitListener listener) {
		logPrint("initAsync, os version is:" + Application.getOSVersion());
		
		// Below Jelly Bean nothing is set up and the init listener is never called.
		if(Application.getOSVersion() >= Build.VERSION_CODES.JELLY_BEAN){
			this.mBarcodeScannerInitListener = listener;
			
			mBusyHandle = SharedUI.createBusyHandle(false, BusyHandle.BusyIndicatorStyle.BusyIndicatorStyle_TOPBUBBLE, "Initing Scanner");
			
			// Removed again in destroy; until then, pause and resume drive the reader's claim
			// through Observer.
			Notification.addObserver("LnsApplicationPaused", mObserver);
			Notification.addObserver("LnsApplicationResumed", mObserver);
			
			AidcManager.create(Application.getAppContext(), new AidcManager.CreatedCallback() {
				@Override
				public void onCreated(AidcManager aidcManager) {
					//received a callback when a AIDC manager is ready to be used
					
					mAidcManager = aidcManager;
					
					mAidcManager.addBarcodeDeviceListener(HoneywellScanner.this);
					
					//List all connected barcode readers
					List<BarcodeReaderInfo> devices = mAidcManager.listConnectedBarcodeDevices();
					// With no reader connected, the timeout below reports that no scanner was detected.
					if(devices.isEmpty()){
						return;
					}
					// Only the first reader is used; any others in the list are ignored.
					BarcodeReaderInfo device = devices.get(0);
					
					logPrint("===== Scanner connected =====");
					logPrint("name:" + device.getFriendlyName());
					logPrint("ControlLogicVersion:" + device.getControlLogicVersion());
					logPrint("FastDecodeVersion:" + device.getFastDecodeVersion());
					logPrint("FullDecodeVersion:" + device.getFullDecodeVersion());
					logPrint("ScannerId:" + device.getScannerId());
					logPrint("ScannerVersionNumber:" + device.getScannerVersionNumber());
					logPrint("FrameWidth:" + device.getFrameWidth());
					logPrint("FrameHeight:" + device.getFrameHeight());
					logPrint("=============================");
					
					//assuming we only have 1 barcode reader, so we take first one
					String error = createBarcodeReaderConnection(device.getName());
					
					// A failed connection keeps its status text and reaches the listener as a failure.
					if(mBusyHandle != null){
						mBusyHandle.dismiss();
					}
					if(error == null){
						SharedUI.setStatusBarText("");
					}
					
					// The listener hears once: a later timeout finds it gone.
					if(mBarcodeScannerInitListener != null){
						mBarcodeScannerInitListener.onFinished(error == null, error == null ? "" : error);
						mBarcodeScannerInitListener = null;
					}				
				}
			});
			
			//timeout
			Application.runOnMainThreadWithDelay(new Runnable() {

				@Override
				public void run() {
					logPrint("timeout");
					
					if(mBarcodeReader == null){
						if(mBusyHandle != null){
							mBusyHandle.dismiss();
						}
						SharedUI.setStatusBarText("No scanner detected");
						
						if(mBarcodeScannerInitListener != null){
							mBarcodeScannerInitListener.onFinished(false, "No scanner detected");
							mBarcodeScannerInitListener = null;
						}
					}
				}
				
			}, 5000);
		}
	}	

	@Override
	public void destroy() {
		logPrint("destroy");
		if(mBarcodeReader != null){
			mBarcodeReader.removeBarcodeListener(this);
			mBarcodeReader.removeTriggerListener(this);
			
			mBarcodeReader.close();
		}
		
		if(mAidcManager != null){
			mAidcManager.close();
		}
		
		Notification.removeObserver("LnsApplicationPaused", mObserver);
		Notification.removeObserver("LnsApplicationResumed", mObserver);
		
		if(mListener != null){
			mListener.onShutdown(this);
		}
	}
	
	private Listener mListener;
	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public boolean startScan() {
		logPrint("startScan");
		boolean isSuccessfully = false;
		
		try{
			if(mBarcodeReader != null){
				mBarcodeReader.aim(true);
				mBarcodeReader.light(true);
				mBarcodeReader.decode(true);
				isSuccessfully = true;
			}
		}catch(Exception e){
			logPrint("failed to start. " + e.getMessage());
		}
		
		return isSuccessfully;
	}

	@Override
	public void stopScan() {
		logPrint("stopScan");
		try{
			if(mBarcodeReader != null){
				mBarcodeReader.aim(false);
				mBarcodeReader.light(false);
				mBarcodeReader.decode(false);
			}
		}catch(Exception e){
			logPrint("failed to stop. " + e.getMessage());
		}
	}
	
	private BarcodeFormat [] mFormats;
	@Override
	public void setDecodeFormats(BarcodeFormat... formats) {
		mFormats = formats;
	}

	@Override
	public void setMultipleScan(boolean multipleScan) {
		mMultipleScan = multipleScan;
	}

	@Override
	public void onBarcodeDeviceConnectionEvent(
			BarcodeDeviceConnectionEvent event) {
		Application.runOnMainThread(new Runnable() {				
			@Override
			public void run() {
				if (event.getConnectionStatus() == 0){
					SharedUI.setStatusBarText("Honeywell scanner is disconnected");
				}else if(event.getConnectionStatus() == 1){
					SharedUI.setStatusBarText("");
				}
			}
		}, true);	
	}

	private boolean mMultipleScan;
	
	@Override
	public void onBarcodeEvent(BarcodeReadEvent event) {
		logPrint("onBarcodeEvent");
		logPrint("===== Barcode Scanned =====");
		logPrint("Barcode data:" + event.getBarcodeData());
		logPrint("Charset:" + event.getCharset());
		logPrint("CodeId:" + event.getCodeId());
		logPrint("AIM ID:" + event.getAimId());
		logPrint("Timestamp:" + event.getTimestamp());
		logPrint("===========================");
		
		final BarcodeScanResult result = new BarcodeScanResult(event.getBarcodeData(), null, BarcodeFormat.UNKNOWN);
		Application.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				if(mListener != null){
					logPrint("onBarcodeEvent, send result to listener");
					mListener.onRead(HoneywellScanner.this, result, "HONEYWELL");
					
					if(!mMultipleScan){
						logPrint("onBarcodeEvent, mMultipleScan is false, stopScan");
						stopScan();
						
						logPrint("onBarcodeEvent, shutdown, send data to model");
						mListener.onShutdown(HoneywellScanner.this);
					}
				}else{
					logPrint("onBarcodeEvent, ERROR!!, no listener specified");
				}
			}
		}, true);
	}	

	@Override
	public void onFailureEvent(BarcodeFailureEvent event) {
		logPrint("onFailureEvent");
	}
	
	/** Returns null once connected (or already connected), else the failure's message. */
	private String createBarcodeReaderConnection(String readerName){
		// A null name, or the name already connected, returns null without touching the reader.
		if(readerName != null && !readerName.equalsIgnoreCase(mConnectedScanner)){
			// The previous reader gives up its claim and is closed before a new one replaces it.
			if(mBarcodeReader != null){
				mBarcodeReader.release();
				mBarcodeReader.close();
			}
			
			try{
				mBarcodeReader = mAidcManager.createBarcodeReader(readerName);
				mBarcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
				logPrint("trigger mode:autoControl");
				mBarcodeReader.addBarcodeListener(this);
				mBarcodeReader.addTriggerListener(this);
				
				Map<String, Object> properties = new HashMap<String, Object>();
		    	// Set Symbologies On/Off
		    	properties.put("DEC_CODE128_ENABLED", true);
		    	properties.put("DEC_CODE39_ENABLED", true);
		    	properties.put("DEC_CODE11_ENABLED", true);
		    	properties.put("DEC_CODE93_ENABLED", true);
		    	properties.put("DEC_GS1_128_ENABLED", true);
		    	properties.put("DEC_UPCA_ENABLE", true);
		    	properties.put("DEC_EAN13_ENABLED", true);
		    	properties.put("DEC_CODABAR_ENABLED", true );
		    	properties.put("DEC_I25_ENABLED", true );
		    	properties.put("DEC_QR_ENABLED", true);
		    	properties.put("DEC_DATAMATRIX_ENABLED", true);
		    	properties.put("DEC_AZTEC_ENABLED", true);
		    	properties.put("DEC_PDF417_ENABLED", true);
		    	properties.put("DEC_WINDOW_MODE", true);
		    	properties.put("NTF_BAD_READ_ENABLED", true);
		    	//do not launch browser when read QR
		    	properties.put("DPR_LAUNCH_BROWSER", false);
		    	//do not send the scan to an intent
		    	properties.put("DPR_SCAN_TO_INTENT", false);
		    	
		    	mBarcodeReader.setProperties(properties);
		    	
		    	// Recorded only after every property has been applied, so a failure earlier leaves
		    	// the name unset and a later call tries again.
		    	mConnectedScanner = readerName;
		    	
		    	
		    	if (mBarcodeReader != null) {
		    		// claim scanner
		    		mBarcodeReader.claim();
				}
			}catch(Exception e){
				// If the reader was created but a later step threw, mBarcodeReader still holds it,
				// so the timeout will not report "No scanner detected".
				logPrint("Failed to connect scanner. " + e.getMessage());
				SharedUI.setStatusBarText("Failed to connect scanner");
				return "Failed to connect scanner. " + e.getMessage();
			}
		}
		return null;
	}

	@Override
	public void onTriggerEvent(TriggerStateChangeEvent event) {
	}
	
	private void logPrint(String info){
		Application.trace("Honeywell - " + info);
	}
	
	
	/**
	 * Pausing releases the claim so the reader can be claimed again on resume; a failed claim on
	 * resume only shows "Scanner unavailable".
	 */
	private class Observer implements NotificationObserver{

		@Override
		public void notify(String notificationName,
				NotificationArgument arguments) {
			
			if (notificationName.equals("LnsApplicationPaused")) {
				logPrint("receive notification ApplicationPaused");

				if (mBarcodeReader != null) {
					// release the scanner claim so we can get it at next onResume()
					mBarcodeReader.release();
				}
			}else if(notificationName.equals("LnsApplicationResumed")){
				logPrint("receive notification ApplicationResumed");

				try {
					if (mBarcodeReader != null) {
						// claim scanner
						mBarcodeReader.claim();
					}
				} catch (Exception e) {
					SharedUI.setStatusBarText("Scanner unavailable");
				}
			}
		}
	}
}
