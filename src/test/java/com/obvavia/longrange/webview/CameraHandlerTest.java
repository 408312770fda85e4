/*
 * Plays a web page's camera requests through the JavaScript interface registered on the form's
 * WebView under the name _JSInterface, with callback id "7". It then delivers a fake camera or
 * gallery result and parses the script the app evaluates back into the page. Before each test,
 * camera and audio permissions are granted and an activity for ACTION_IMAGE_CAPTURE is registered,
 * so the handler can start a capture. PictureRulesTest supplies picture writing, result delivery,
 * clicks and drags. Native graphics mode gives bitmaps real pixels, which the size and colour
 * checks need.
 */
package com.obvavia.longrange.webview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.longrange.forms.ImageAnnotationEditor;
import com.obvavia.longrange.forms.LRWebView;
import com.obvavia.longrange.forms.PictureRulesTest;
import com.obvavia.runtime.Forms;
import com.obvavia.ui.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The web page's camera: the page asks through its bridge, the app answers its callback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraHandlerTest {

	private Activity activity;
	private WebView web;

	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		PictureRulesTest.resetFileProvider();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "Camera";
		// Registers a resolvable activity for ACTION_IMAGE_CAPTURE, so a package manager lookup
		// for the capture intent finds one.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// The form element named page is the LRWebView whose WebView carries the bridge interface.
		web = ((LRWebView)Forms.element("page")).getWebView();
	}

	/** What the page asks, as its bridge script does: ObvaviaDeviceBridge.execute("camera", ...). */
	private void ask(String params) {
		((JSInterface)shadowOf(web).getJavascriptInterface("_JSInterface")).execute("camera", "showCamera", params, "7");
		// The request may start its activity from a posted task, so the looper is idled before the
		// test looks for it.
		shadowOf(getMainLooper()).idle();
	}

	/** The answer given to the page's callback: {status, result}. */
	private Object[] answer() throws Exception {
		shadowOf(getMainLooper()).idle();
		// Expects a script such as ObvaviaDeviceBridge.x_answer("7", "success", {...}); the prefix
		// and the closing two characters are cut off.
		String script = shadowOf(web).getLastEvaluatedJavascript();
		String prefix = "ObvaviaDeviceBridge.x_answer(\"7\", \"";
		assertTrue(script, script.startsWith(prefix));
		String rest = script.substring(prefix.length(), script.length() - 2);
		// The status runs up to the next quote. Skipping 3 more characters (quote, comma, space)
		// leaves the result JSON, which is wrapped as {"r": ...} so a string, number or object all
		// parse.
		String status = rest.substring(0, rest.indexOf('"'));
		return new Object[] { status, new JSONObject("{\"r\":" + rest.substring(status.length() + 3) + "}").get("r") };
	}

	private static Bitmap decode(JSONObject result) throws Exception {
		// The picture comes back as base64 in the data field and is decoded to a real bitmap for
		// pixel checks.
		byte[] data = Base64.decode(result.getString("data"), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@Test
	public void takenPictureComesBackUprightAsBase64AtTheSizeAsked() throws Exception {
		ask("{targetImageScaling: {width: 50}}");
		// A 200 x 100 picture tagged ROTATE_90 is upright at 100 x 200; scaled to width 50 with
		// the ratio kept, that gives 50 x 100.
		PictureRulesTest.takePicture(activity, 200, 100, ExifInterface.ORIENTATION_ROTATE_90);
		Object[] answer = answer();
		assertEquals("success", answer[0]);
		JSONObject result = (JSONObject)answer[1];
		assertEquals("public.image", result.getString("mediaType"));
		Bitmap bitmap = decode(result);
		assertEquals(50, bitmap.getWidth());
		assertEquals(100, bitmap.getHeight()); // portrait, not squashed

		// The upright 100 x 200 scaled to width 1200 comes out as 1200 x 2400, beyond the limit,
		// and the full height is still returned.
		shadowOf(activity.getSystemService(android.app.ActivityManager.class)).setMemoryClass(16); // limit 1024 x 1024
		ask("{targetImageScaling: {width: 1200}}"); // above the limit: the file is converted
		PictureRulesTest.takePicture(activity, 200, 100, ExifInterface.ORIENTATION_ROTATE_90);
		bitmap = decode((JSONObject)answer()[1]);
		assertEquals(2400, bitmap.getHeight());
	}

	@Test
	public void galleryPictureIsWrittenToTheAskedFolderAndReturnedAsFileUrl() throws Exception {
		// Gallery pick with the file written under photos/ and returned as a path and content URL
		// instead of inline data.
		ask("{isFromCamera: false, returnContent: false, returnMediaAsFile: true, writeToFilePath: 'photos/'}");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		File chosen = PictureRulesTest.writePicture(File.createTempFile("pick", ".jpg"), 30, 20, Color.GREEN, ExifInterface.ORIENTATION_NORMAL);
		// The pick is answered with a file Uri for the 30 x 20 green picture.
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		Object[] answer = answer();
		assertEquals("success", answer[0]);
		JSONObject result = (JSONObject)answer[1];
		String path = result.getString("filePath");
		assertTrue(path, path.startsWith("photos/") && path.endsWith(".jpg"));
		// The file URL is the logical path under the app files content authority.
		assertEquals("content://com.obvavia.longrange.appfiles/" + path, result.getString("fileURL"));
		assertEquals(30, BitmapFactory.decodeFile(ApplicationFileSystem.getAbsolutePathFromLogicalPath(path)).getWidth());
		assertFalse(result.has("data"));

		shadowOf(activity.getSystemService(android.app.ActivityManager.class)).setMemoryClass(16); // limit 1024 x 1024
		ask("{isFromCamera: false, targetImageScaling: {width: 1500}}"); // above the limit: converted as a file
		request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		// The 30 px wide pick is scaled up to the asked 1500 px.
		assertEquals(1500, decode((JSONObject)answer()[1]).getWidth());
		assertEquals(30, BitmapFactory.decodeFile(chosen.getPath()).getWidth()); // the user's own picture stays
	}

	@Test
	public void cancelledCameraAndUnreadablePictureAnswerCancelledAndFail() throws Exception {
		// Empty params mean a camera capture; RESULT_CANCELED answers with cancelled rather than
		// fail.
		ask("{}");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals("cancelled", answer()[0]);

		ask("{isFromCamera: false}");
		request = shadowOf(activity).getNextStartedActivityForResult();
		// A content Uri that nothing can open answers fail; the video-only request below fails the
		// same way.
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/x.jpg")));
		assertEquals("fail", answer()[0]);

		ask("{isFromCamera: false, enableImage: false, enableVideo: true}");
		request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/v.mp4")));
		assertEquals("fail", answer()[0]);
	}

	/**
	 * Depth-first search for the annotation editor in the dialog's views; null when it is absent.
	 */
	private static ImageAnnotationEditor find(View view) {
		if (view instanceof ImageAnnotationEditor)
			return (ImageAnnotationEditor)view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			ImageAnnotationEditor found = find(((ViewGroup)view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void annotatedPictureComesBackWithItsStrokes() throws Exception {
		// With annotation on, a chooser offers Camera, and the picture then opens in an editor
		// dialog before the answer is sent.
		ask("{enableAnnotation: true, targetImageScaling: {width: 100}}");
		PictureRulesTest.click("Camera");
		PictureRulesTest.takePicture(activity, 200, 100, ExifInterface.ORIENTATION_NORMAL);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		ImageAnnotationEditor editor = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Drags across the editor's full width at half its height, drawing one horizontal stroke.
		PictureRulesTest.drag(editor, 0, editor.getHeight() / 2f, editor.getWidth(), editor.getHeight() / 2f);
		PictureRulesTest.click("Done");
		Object[] answer = answer();
		assertEquals("success", answer[0]);
		Bitmap bitmap = decode((JSONObject)answer[1]);
		// A 200 x 100 picture scaled to width 100 is 100 x 50, so the stroke runs near y = 25;
		// rows 20 to 29 at x = 50 are searched for it, and row 5 must stay free of red.
		assertEquals(100, bitmap.getWidth());
		int red = 0; // the thin red stroke across the middle of the blue picture
		for (int y = 20; y < 30; y++)
			red = Math.max(red, Color.red(bitmap.getPixel(50, y)));
		assertTrue(red > 80);
		assertTrue(Color.red(bitmap.getPixel(50, 5)) < 10);
	}
}
