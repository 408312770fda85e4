/*
 * Drives the camera scanner peer and the NFC feature through their NI_ methods, as the runtime's
 * scripts would. The results are checked through the events NativeRuntime records for each peer.
 * Before each test a camera and the NFC feature are registered with Robolectric, the activity is
 * set up, and the adapter is enabled. Frames supplies the preview frames, reaches the scanner's
 * camera, and finds dialog buttons by their text. NFC tags arrive as new intents on the activity.
 */
package com.obvavia.barcode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.obvavia.Application;
import com.obvavia.longrange.appfeatures.NfcFeature;
import com.obvavia.nativepeers.CameraBarcodeScannerPeer;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/** The runtime's camera scanner (CameraBarcodeScannerPeer) and NFC read (NfcFeature), as its scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeScannersTest {
	/**
	 * An EAN-13 near the middle of the 640 by 480 frame.
	 */
	private final byte[] mEan = new Frames().draw(BarcodeFormat.EAN_13, "4006381333931", 150, 190, 340, 100).bytes();
	private ActivityController<Activity> mController;
	private NfcFeature mNfc;

	@Before
	public void start() {
		// Robolectric reports no camera until one is added.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		mController = Robolectric.buildActivity(Activity.class).setup();
		// Enabled here, so that NI_isNfcEnabled is true by default; one test switches it off.
		shadowOf(NfcAdapter.getDefaultAdapter(Application.getAppContext())).setEnabled(true);
		// Peers are made through newPeer so that their events can be read back with lastEvent and
		// events.
		mNfc = NativeRuntime.newPeer(new NfcFeature());
	}

	@Test
	public void cameraScannerHandsItsReadsWithFormatIdsToTheRuntime() {
		CameraBarcodeScannerPeer peer = NativeRuntime.newPeer(new CameraBarcodeScannerPeer());
		// With its first argument true, the scan goes on after a read, as traced below. The ids 4
		// and 17 come back unchanged in the completion event.
		peer.NI_presentScanner(true, false, new int[] {4, 17});
		Camera camera = Frames.showScanner();
		shadowOf(camera).invokePreviewCallback(mEan);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(camera).invokePreviewCallback(new Frames().draw(BarcodeFormat.QR_CODE, "qr", 230, 150, 180, 180).bytes());
		// Two reads, yet no completion until the scan is stopped.
		assertNull(NativeRuntime.lastEvent(peer.peer(), "onScanCompleted"));
		peer.NI_stopScanner(false);
		// The first element holds the texts in the order read, the second the format ids.
		Object[] completed = NativeRuntime.lastEvent(peer.peer(), "onScanCompleted");
		assertArrayEquals(new String[] {"4006381333931", "qr"}, (String[])completed[0]);
		assertArrayEquals(new int[] {4, 17}, (int[])completed[1]);

		// A single scan ends at its read; a scan stopped without notification ends silently.
		peer.NI_presentScanner(false, false, new int[] {4});
		// A new presentation makes a new scanner screen, so its camera is fetched again.
		shadowOf(Frames.showScanner()).invokePreviewCallback(mEan);
		assertArrayEquals(new String[] {"4006381333931"}, (String[])NativeRuntime.lastEvent(peer.peer(), "onScanCompleted")[0]);
		// The count taken before the silent stop shows that it adds no event at all.
		int events = NativeRuntime.events(peer.peer()).size();
		peer.NI_presentScanner(false, false, new int[] {4});
		peer.NI_stopScanner(true);
		assertEquals(events, NativeRuntime.events(peer.peer()).size());
	}

	private void tag(String id) {
		// The hex id becomes the tag's bytes: "7A1B2C" gives 7A 1B 2C (its top bit is clear, so
		// BigInteger adds no sign byte), and the event reports it back as "7A1B2C".
		mController.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new java.math.BigInteger(id, 16).toByteArray()));
		shadowOf(getMainLooper()).idle();
	}

	private Object[] completed() {
		return NativeRuntime.lastEvent(mNfc.peer(), "onReadCompleted");
	}

	private DialogFragment dialog() {
		// Null once the reading dialog has been removed.
		return (DialogFragment)Application.getMainActivity().getFragmentManager().findFragmentByTag("NFC_READING_FRAGMENT");
	}

	@Test
	public void nfcSingleReadShowsTheDialogAndHandsTheTagId() {
		assertTrue(mNfc.NI_hasNfcDevice() && mNfc.NI_isNfcEnabled());
		mNfc.NI_startRead();
		shadowOf(getMainLooper()).idle();
		assertTrue(dialog().getDialog().isShowing());
		tag("7A1B2C");
		// Against the cancel and timeout cases below: the third element is true only for a cancel,
		// the fourth only for a timeout, and a success has true first and 0 fifth.
		assertArrayEquals(new Object[] {true, new Object[] {"7A1B2C"}, false, false, 0, ""}, completed());
		assertNull(dialog());
	}

	@Test
	public void nfcMultipleReadEndsByOkCancelStopOrTimeout() {
		mNfc.NI_multipleScan(true);
		mNfc.NI_startRead();
		shadowOf(getMainLooper()).idle();
		tag("11");
		tag("22");
		// The button is found by its English label in the dialog's view tree.
		TextView ok = Frames.find(dialog().getDialog().getWindow().getDecorView(), v -> v instanceof TextView && "OK".contentEquals(((TextView)v).getText()));
		ok.performClick();
		assertArrayEquals(new Object[] {true, new Object[] {"11", "22"}, false, false, 0, ""}, completed());
		// The runtime's stop after the session ended reports nothing more.
		int events = NativeRuntime.events(mNfc.peer()).size();
		// The session already ended with OK, so this stop adds no event.
		mNfc.NI_stop();
		assertEquals(events, NativeRuntime.events(mNfc.peer()).size());

		mNfc.NI_startRead();
		shadowOf(getMainLooper()).idle();
		Frames.find(dialog().getDialog().getWindow().getDecorView(), v -> v instanceof TextView && "Cancel".contentEquals(((TextView)v).getText())).performClick();
		assertArrayEquals(new Object[] {false, null, true, false, -1, ""}, completed());

		mNfc.NI_startRead();
		// The looper is not idled before the tag arrives, yet the tag is still read, and the stop
		// reports it as a success.
		tag("33");
		mNfc.NI_stop();
		assertArrayEquals(new Object[] {true, new Object[] {"33"}, false, false, 0, ""}, completed());

		// The timeout hands over what was read; each tag restarts it.
		mNfc.NI_setTimeout(5);
		mNfc.NI_startRead();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		tag("44");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertArrayEquals(new Object[] {true, new Object[] {"33"}, false, false, 0, ""}, completed());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertArrayEquals(new Object[] {false, new Object[] {"44"}, false, true, -1, ""}, completed());
	}

	@Test
	public void nfcDeviceAbsentOrDisabled() {
		// A disabled adapter still counts as a device present.
		shadowOf(NfcAdapter.getDefaultAdapter(Application.getAppContext())).setEnabled(false);
		assertTrue(mNfc.NI_hasNfcDevice());
		assertFalse(mNfc.NI_isNfcEnabled());
		// A static Robolectric switch that makes the NFC hardware absent.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		assertFalse(mNfc.NI_hasNfcDevice());
	}
}
