/*
 * Bridges a native caller to a barcode scanner view controller. Presenting builds a new
 * controller, sets multiple-scan mode and the accepted formats, and records each decoded text and
 * format code in two parallel lists. When the scanner shuts down, it sends both lists to the
 * native peer as one "onScanCompleted" event. NI_stopScanner stores whether that event should be
 * suppressed and then stops the active controller, so the flag is in place before onShutdown reads
 * it.
 */
package com.obvavia.nativepeers;

import com.obvavia.NativePeer;
import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.barcode.BarcodeScannerViewController;
import com.obvavia.runtime.NativeRuntime;

import java.util.ArrayList;

public class CameraBarcodeScannerPeer extends NativePeer
{
	/**
	 * Read in onShutdown; reset to false on every new presentation so that an earlier stop request
	 * does not suppress the next scan's result.
	 */
	private boolean mNoFinishNotification;
	/**
	 * Holds the most recently presented controller; NI_stopScanner does nothing while this is
	 * still null.
	 */
	private BarcodeScannerViewController mScanner;
	public void NI_presentScanner(final boolean scanMultiple, final boolean includeImage, int[] types)
	{
		BarcodeScannerViewController scannerController = new BarcodeScannerViewController(false);
		mScanner = scannerController;
	    ArrayList<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
	    // The values and formats lists stay parallel: entry i of each comes from the same read.
	    final ArrayList<String> resultBarcodeValue = new ArrayList<String>();
	    final ArrayList<Integer> resultBarcodeFormat = new ArrayList<Integer>();
	    mNoFinishNotification = false;
	    scannerController.setMultipleScan(scanMultiple);
	    
	    // Each int code is mapped through BarcodeFormat.fromInt; an empty array gives an empty
	    // format list.
	    for (int i = 0; i < types.length; i++)
			formats.add(BarcodeFormat.fromInt(types[i]));
	    
	    scannerController.setDecodeFormats(formats);
	    scannerController.setListener(new BarcodeScanner.Listener() {
			@Override
			public void onRead(BarcodeScanner source, BarcodeScanResult scanResult, String errorMessage) 
			{
				// A read with a null result, such as an error carrying only errorMessage, adds
				// nothing.
				if (scanResult != null)
				{
					resultBarcodeValue.add(scanResult.getText());
					resultBarcodeFormat.add(scanResult.getBarcodeFormat().toInt());
					// In single-scan mode the first successful read stops scanning, and the
					// resulting shutdown reports just that one barcode.
					if (!scanMultiple)
						source.stopScan();
				}
			}

			@Override
			public void onShutdown(BarcodeScanner source)
			{
				if ((!mNoFinishNotification) )
				{
					String barcodeValue[] = new String[resultBarcodeValue.size()];
					int barcodeFormats[] = new int[resultBarcodeFormat.size()];
					
					// Unboxes the Integer list into a plain int array for the event, while the
					// strings are copied through toArray.
					for (int i = 0; i < barcodeFormats.length; i++)
					{
						barcodeFormats[i] = resultBarcodeFormat.get(i);
					}
					
					_onScanCompleted(peer(), resultBarcodeValue.toArray(barcodeValue), barcodeFormats);
				}
			}

			@Override
			public void onFinished(BarcodeScanner source)
			{
			}
			
		});
	    
	    scannerController.startScan();
	    
	}
	

	public void NI_stopScanner(boolean noCompletedNotification)
	{
		mNoFinishNotification = noCompletedNotification;
		if (mScanner != null)
			mScanner.stopScan();
	}

	private void _onScanCompleted(long peer, String[] barcodeValue, int[] barcodeFormat) { NativeRuntime.event(peer, "onScanCompleted", barcodeValue, barcodeFormat); }
}
