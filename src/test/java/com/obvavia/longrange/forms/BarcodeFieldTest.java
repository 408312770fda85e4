/*
 * Drives the first form's barcode field from app start and checks what reaches the runtime model.
 * Before each test a back camera is added and the Activity set up, and the field and its runtime
 * handle are looked up; the model helper sets model properties and asks the field to show itself
 * again. Tests feed drawn barcode frames to the camera preview, type into the field, deliver NFC
 * intents, and trigger the BHT, Honeywell and Zebra device paths, then read the field's value
 * array. After each test the device classes' static claims are cleared so devices start free.
 */
package com.obvavia.longrange.forms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.barcode.Frames;
import com.obvavia.barcode.bht.BHTScanner;
import com.obvavia.barcode.honeywell.HoneywellScanner;
import com.obvavia.barcode.zebra.ZebraScanner;
import com.obvavia.runtime.Forms;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The barcode field of the first form, from the app's start: camera, typing, multiple entries, NFC, external devices. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeFieldTest {
	/**
	 * The field's starting value, which stays as a plain string in value until a new reading
	 * replaces it.
	 */
	private static final String EAN = "4006381333931";

	private ActivityController<Activity> mController;
	private LRBarcode mField;
	private long mHandle;

	@Before
	public void start() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// The camera must exist before the app starts so the scanner can open it.
		ShadowCamera.addCameraInfo(0, back);
		mController = Robolectric.buildActivity(Activity.class).setup();
		// Idling the looper lets the form finish building before the field is looked up.
		shadowOf(getMainLooper()).idle();
		mField = (LRBarcode)Forms.element("code");
		mHandle = mField.peer();
	}

	@After
	public void releaseDevices() {
		// These static fields record which scanner holds each device; clearing them stops one
		// test's claim from leaking into the next.
		ReflectionHelpers.setStaticField(com.densowave.bhtsdk.barcode.BarcodeScanner.class, "sClaimedBy", null);
		ReflectionHelpers.setStaticField(com.honeywell.aidc.BarcodeReader.class, "sClaimedBy", null);
	}

	/** The runtime changes the model and shows the element again. */
	private void model(Object... namesAndValues) {
		// Arguments come in name and value pairs; an odd count makes the last name read past the
		// array.
		for (int i = 0; i < namesAndValues.length; i += 2)
			NativeRuntime.set(mHandle, (String)namesAndValues[i], namesAndValues[i + 1]);
		// visualise is called reflectively, and the looper is idled so the view reflects the new
		// model.
		ReflectionHelpers.callInstanceMethod(mField, "visualise");
		shadowOf(getMainLooper()).idle();
	}

	static View button(View root, String text) {
		// Finds a shown TextView whose text matches exactly, or null when none is shown, as the
		// scanning test relies on.
		return Frames.find(root, v -> v instanceof TextView && text.contentEquals(((TextView)v).getText()) && v.isShown());
	}

	private Object[] entries() {
		// Each entry is {text, source, a third string}; the untouched starting value is a bare
		// string.
		return (Object[])NativeRuntime.get(mHandle, "value");
	}

	@Test
	public void cameraScanWritesTheBarcodeInTheViewfinderToTheModel() {
		ImageButton scan = Frames.find(mField.getOuterView(), v -> v instanceof ImageButton);
		scan.performClick();
		Camera camera = Frames.showScanner();
		// A barcode above the viewfinder is not read; the next frame is scanned.
		shadowOf(camera).invokePreviewCallback(new Frames().draw(com.google.zxing.BarcodeFormat.CODE_128, "ABOVE", 120, 10, 400, 60).bytes());
		// The barcode drawn above the viewfinder is not taken, so the field still shows its
		// starting value.
		assertEquals(EAN, ((EditText)mField.getInnerView()).getText().toString());
		shadowOf(camera).invokePreviewCallback(new Frames().draw(com.google.zxing.BarcodeFormat.EAN_13, "5901234123457", 150, 190, 340, 100).bytes());
		// A camera read is stored as one entry with source CAMERA, and the camera is released
		// after it.
		assertArrayEquals(new Object[] {new String[] {"5901234123457", "CAMERA", "4"}}, entries());
		assertEquals("5901234123457", ((EditText)mField.getInnerView()).getText().toString());
		assertNotNull(NativeRuntime.lastEvent(mHandle, "playBeepAndVibration"));
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void alternativeEngineFrontCameraAndFlashComeFromTheModel() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		// Engine 2 and position 2 select the front camera added just above, at id 1, with the
		// torch on.
		model("scannerEngine", 2, "cameraPosition", 2, "flashOn", true);
		((ImageButton)Frames.find(mField.getOuterView(), v -> v instanceof ImageButton)).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera camera = Frames.showScanner();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		shadowOf(camera).invokePreviewCallback(new Frames().draw(com.google.zxing.BarcodeFormat.QR_CODE, "qr text", 230, 150, 180, 180).bytes());
		assertArrayEquals(new Object[] {new String[] {"qr text", "CAMERA", "17"}}, entries());
	}

	@Test
	public void barcodeAcrossTheScreenIsReadFromTheTurnedFrameByEitherEngine() {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		// Both cameras are redefined with sensor orientations of 90 and 270, so the drawn frames
		// reach the scanner turned.
		back.orientation = 90;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		ImageButton scan = Frames.find(mField.getOuterView(), v -> v instanceof ImageButton);
		scan.performClick();
		shadowOf(Frames.showScanner()).invokePreviewCallback(new Frames().draw(com.google.zxing.BarcodeFormat.EAN_13, "5901234123457", 270, 90, 300, 100, true).bytes());
		assertEquals("5901234123457", ((EditText)mField.getInnerView()).getText().toString());
		// The second scan uses the other engine and the front camera and must also read the turned
		// frame.
		model("scannerEngine", 2, "cameraPosition", 2);
		scan.performClick();
		shadowOf(Frames.showScanner()).invokePreviewCallback(new Frames().draw(com.google.zxing.BarcodeFormat.EAN_8, "96385074", 270, 100, 260, 100, true).bytes());
		assertEquals("96385074", ((EditText)mField.getInnerView()).getText().toString());
	}

	@Test
	public void typedValueIsStoredAsManualOnDoneAndAnUnchangedOneIsNot() {
		EditText box = (EditText)mField.getInnerView();
		box.requestFocus();
		box.append("9");
		// Appending and deleting leaves the text as it was, so Done adds no entry and value stays
		// the bare starting string.
		box.getText().delete(box.length() - 1, box.length());
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertArrayEquals(new Object[] {EAN}, entries());
		box.setText("");
		// Changed text becomes a MANUAL entry when Done is pressed.
		box.append("ABC-1");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertArrayEquals(new Object[] {new String[] {"ABC-1", "MANUAL", "0"}}, entries());
	}

	@Test
	public void modelPropertiesShowOnTheField() {
		EditText box = (EditText)mField.getInnerView();
		assertEquals("Scan a barcode", box.getHint().toString());
		assertEquals(0xFF263238, box.getCurrentTextColor());
		// Text size in pixels divided by xdpi and multiplied by 72 gives points, here 10.
		assertEquals(10, box.getTextSize() / box.getResources().getDisplayMetrics().xdpi * 72, 0.1);
		model("inputDataType", 3);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, box.getInputType());
		model("editable", false, "autoStart", true);
		// A non-editable field has no key listener, so it takes no typing.
		assertNull(box.getKeyListener());
		// Auto start opens the scanner once and clears the flag.
		List<?> screens = ReflectionHelpers.getField(Application.getMainActivity(), "mViewControllers");
		assertEquals(1, screens.size());
		assertEquals(false, NativeRuntime.get(mHandle, "autoStart"));
	}

	@Test
	public void multipleEntriesDropDuplicatesUnlessAllowed() {
		// Multiple entries start from an empty value; while scanning the Start button is hidden.
		model("multipleEntries", true, "value", new Object[0]);
		View field = mField.getOuterView();
		button(field, "Start scanning").performClick();
		assertNull(button(field, "Start scanning"));
		Camera camera = Frames.showScanner();
		byte[] ean = new Frames().draw(com.google.zxing.BarcodeFormat.EAN_13, EAN, 150, 190, 340, 100).bytes();
		shadowOf(camera).invokePreviewCallback(ean);
		// Two seconds pass between frames; the repeated EAN is dropped, so the list holds two
		// rows.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(camera).invokePreviewCallback(ean);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(camera).invokePreviewCallback(new Frames().draw(com.google.zxing.BarcodeFormat.CODE_128, "C128", 150, 200, 340, 80).bytes());
		assertEquals(2, ((ListView)Frames.find(field, v -> v instanceof ListView)).getAdapter().getCount());
		// The Stop button is searched in the window's decor view; stopping writes both entries and
		// shows Start again.
		button(Application.getMainActivity().getWindow().getDecorView(), "Stop scanning").performClick();
		assertArrayEquals(new Object[] {new String[] {EAN, "CAMERA", "4"}, new String[] {"C128", "CAMERA", "11"}}, entries());
		assertNotNull(button(field, "Start scanning"));

		// With duplicates allowed the same EAN adds a third row.
		model("allowDuplicate", true);
		button(field, "Start scanning").performClick();
		shadowOf(Frames.showScanner()).invokePreviewCallback(ean);
		assertEquals(3, ((ListView)Frames.find(field, v -> v instanceof ListView)).getAdapter().getCount());
	}

	@Test
	public void nfcTagTextIsReadAsABarcode() {
		// NFC must be reported as a feature and enabled before nfcMode lets the button wait for a
		// tag.
		shadowOf(Application.getAppContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(Application.getAppContext())).setEnabled(true);
		model("nfcMode", true);
		((ImageButton)Frames.find(mField.getOuterView(), v -> v instanceof ImageButton)).performClick();
		// The tag arrives as a new intent holding an NDEF text record, and its text becomes an NFC
		// entry.
		mController.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "TAG-42"))}));
		assertArrayEquals(new Object[] {new String[] {"TAG-42", "NFC", "0"}}, entries());
	}

	@Test
	public void externalDevicesReadsReachTheField() {
		// Each device is chosen by name in the model; BHT and Honeywell reads come from
		// pullTrigger, and Zebra reads from a broadcast that needs the looper idled.
		model("externalDeviceSettings", new Object[] {"bht"});
		com.densowave.bhtsdk.barcode.BarcodeScanner.pullTrigger("BHT-1", "]C0");
		assertArrayEquals(new Object[] {new String[] {"BHT-1", "BHT", "0"}}, entries());

		model("externalDeviceSettings", new Object[] {"Honeywell"});
		com.honeywell.aidc.BarcodeReader.pullTrigger("HW-1", "]E0");
		assertArrayEquals(new Object[] {new String[] {"HW-1", "HONEYWELL", "0"}}, entries());

		model("externalDeviceSettings", new Object[] {"zebra"});
		Application.getAppContext().sendBroadcast(new Intent(ZebraScanner.ACTION_SCAN).putExtra(ZebraScanner.EXTRA_DATA, "Z-1"));
		shadowOf(getMainLooper()).idle();
		assertArrayEquals(new Object[] {new String[] {"Z-1", "ZEBRA", "0"}}, entries());
	}

	@Test
	public void withAnExternalDeviceTheFieldTakesTypingAndTheScanActionStartsTheDevice() {
		model("externalDeviceSettings", new Object[] {"zebra"});
		EditText box = (EditText)mField.getInnerView();
		box.requestFocus();
		box.append("7");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Typing still works with a device set, giving the starting text plus "7" as a MANUAL
		// entry.
		assertArrayEquals(new Object[] {new String[] {EAN + "7", "MANUAL", "0"}}, entries());
		((ImageButton)Frames.find(mField.getOuterView(), v -> v instanceof ImageButton)).performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The scan button sends a broadcast whose soft scan trigger extra is START_SCANNING.
		assertEquals("START_SCANNING", sent.get(sent.size() - 1).getStringExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER"));
	}

	@Test
	public void bhtReadCarriesTheAimSymbology() {
		BarcodeScanResult[] read = new BarcodeScanResult[1];
		BHTScanner bht = new BHTScanner();
		bht.setListener(new BarcodeScanner.Listener() {
			@Override
			public void onRead(BarcodeScanner scanner, BarcodeScanResult result, String source) {
				read[0] = result;
			}

			@Override
			public void onFinished(BarcodeScanner scanner) {
			}

			@Override
			public void onShutdown(BarcodeScanner scanner) {
			}
		});
		// Idling after initAsync lets the scanner finish claiming the device before the trigger is
		// pulled.
		bht.initAsync(null);
		shadowOf(getMainLooper()).idle();
		com.densowave.bhtsdk.barcode.BarcodeScanner.pullTrigger("B-2", "]E0");
		// The read result carries the symbology string passed to pullTrigger.
		assertEquals("]E0", read[0].getAimSymbology());
	}

	@Test
	public void externalDeviceThatFailsToInitIsShown() {
		// Shown again, the field's new scanner claims the device its earlier one gave up.
		model("externalDeviceSettings", new Object[] {"bht"});
		model("externalDeviceSettings", new Object[] {"bht"});
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The field's scanner cannot claim a device that another scanner holds.
		new HoneywellScanner().initAsync(null);
		model("externalDeviceSettings", new Object[] {"Honeywell"});
		// With the device already held, the field's scanner fails and an alert starting "Failed to
		// connect scanner" is shown.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed to connect scanner"));
		new BHTScanner().initAsync(null);
		model("externalDeviceSettings", new Object[] {"bht"});
		// The failure's message mentions the claim.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("claimed"));
	}

	@Test
	public void recreatedFormClaimsTheExternalDeviceAgain() {
		model("externalDeviceSettings", new Object[] {"bht"});
		com.densowave.bhtsdk.barcode.BarcodeScanner.pullTrigger("BHT-1", "]C0");
		// Recreating builds a new form, so the field and its handle are looked up again and the
		// device set once more.
		mController.recreate();
		shadowOf(getMainLooper()).idle();
		mField = (LRBarcode)Forms.element("code");
		mHandle = mField.peer();
		model("externalDeviceSettings", new Object[] {"bht"});
		com.densowave.bhtsdk.barcode.BarcodeScanner.pullTrigger("BHT-2", "]C0");
		// The read after recreation reaches the new field, so its scanner holds the device again.
		assertArrayEquals(new Object[] {new String[] {"BHT-2", "BHT", "0"}}, entries());
	}
}
