/*
 * Tests the picture editor's handling of new camera pictures and the annotation editor's strokes,
 * undo, clearing and merging, with native graphics so that real JPEG and PNG encoding and pixel
 * reads work. The static helpers stand in for the camera app and the user: writePicture makes a
 * solid-colour JPEG with an optional EXIF orientation, takePicture answers the camera request,
 * click presses a button in the latest dialog, and drag sends touch events. resetFileProvider is
 * also called from the web view tests, before their element is created.
 */
package com.obvavia.longrange.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.Length;
import com.obvavia.ui.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The rules of new pictures (EXIF rotation, scaling, format) and of annotations (strokes, merge). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureRulesTest {

	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		resetFileProvider();
	}

	/** FileProvider keeps its roots across tests, whose directories change. */
	public static void resetFileProvider() throws Exception {
		// Reflection on FileProvider's static root cache; if the field is renamed,
		// getDeclaredField throws and setUp fails.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>)cache.get(null)).clear();
	}

	public static File writePicture(File file, int width, int height, int color, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Every pixel gets the one colour, so later pixel checks do not depend on where the
		// picture is sampled.
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// A normal orientation writes no EXIF tag at all.
		if (orientation != ExifInterface.ORIENTATION_NORMAL) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return file;
	}

	public static void click(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		findButton(dialog.getWindow().getDecorView(), text).performClick();
	}

	public static Button findButton(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button)view).getText()))
			return (Button)view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				Button b = findButton(((ViewGroup)view).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	/** The camera app: writes the picture where the intent says and answers OK. */
	public static void takePicture(Activity activity, int width, int height, int orientation) throws Exception {
		// Fails unless the last started activity for result was a camera request.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The picture is written under the external Pictures folder, using the last segment of the
		// output URI as the file name.
		File file = new File(activity.getExternalFilesDir("Pictures"), output.getLastPathSegment());
		writePicture(file, width, height, Color.BLUE, orientation);
		// A null result intent, as from a camera that wrote to the given output.
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
	}

	@Test
	public void newPictureIsTurnedUprightThenScaledByTheRuleAndStoredInItsFormat() throws Exception {
		PictureEditor editor = new PictureEditor();
		String[] result = new String[1];
		editor.setOnCompletedListener((fe, ok) -> result[0] = ok ? fe.getFilePath() : "cancelled");
		editor.setEditable(true);
		editor.setAlwaysCreateNewFileAfterEdit(true);
		// Width rule 60 with height 0: the height is derived from the aspect ratio, and PNG is the
		// output format.
		editor.setNewImageInfo(NewImageInfo.fromImageScalingInfoAndFmt(
				new ImageScalingInfo(new Length(60, 0), new Length(0, 0)), Bitmap.CompressFormat.PNG));
		editor.show(mActivity);
		click("Camera");
		// Turned upright first, the picture is 100 wide and 200 high, so scaling to width 60 gives
		// height 60 × 200 / 100 = 120.
		takePicture(mActivity, 200, 100, ExifInterface.ORIENTATION_ROTATE_90); // seen as 100 x 200
		click("Done");

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(result[0], o);
		assertEquals(60, o.outWidth);
		assertEquals(120, o.outHeight);
		assertEquals("image/png", o.outMimeType);
		// The stored picture is already upright, so the orientation tag reads normal.
		assertEquals(ExifInterface.ORIENTATION_NORMAL,
				editor.getExif().getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
	}

	@Test
	public void cancelledCameraAndCancelledEditorMakeNoNewFile() throws Exception {
		PictureEditor editor = new PictureEditor();
		Boolean[] ok = new Boolean[1];
		editor.setOnCompletedListener((fe, succeeded) -> ok[0] = succeeded);
		editor.setEditable(true);
		editor.setFilePath("/old.jpg");
		editor.show(mActivity);
		click("Camera");
		ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		// The camera request is answered with RESULT_CANCELED.
		shadowOf(mActivity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null);
		click("Done");
		assertFalse(ok[0]);
		// With no new picture, Done reports failure and keeps the old path.
		assertEquals("/old.jpg", editor.getFilePath());
	}

	public static void drag(View view, float x0, float y0, float x1, float y1) {
		// All events share one timestamp, so nothing here depends on the timing between them.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten equal steps from the start point to the end point, between the down and up events.
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void strokesAreMergedAtTheImageSizeAndUndoClearTrackState() throws Exception {
		ImageAnnotationEditor editor = new ImageAnnotationEditor(mActivity);
		editor.setStrokeColor(Color.RED);
		editor.setStrokeWidth(4);
		// The view must be measured and laid out at 100 × 50 before touches map to drawing
		// coordinates.
		editor.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		editor.layout(0, 0, 100, 50);
		assertTrue(editor.isEmpty());
		drag(editor, 10, 25, 90, 25); // a line across the middle
		assertTrue(editor.isModified());
		assertFalse(editor.isEmpty());

		File image = writePicture(File.createTempFile("img", ".jpg"), 400, 200, Color.WHITE, ExifInterface.ORIENTATION_NORMAL);
		// A 100 × 50 view merged at 200 × 100 doubles every coordinate, so the stroke at y 25
		// lands at y 50.
		String merged = editor.mergeAnnotationOnImage(image.getPath(), Bitmap.CompressFormat.PNG, 200, 100);
		Bitmap bitmap = BitmapFactory.decodeFile(merged);
		assertEquals(200, bitmap.getWidth());
		assertEquals(Color.RED, bitmap.getPixel(100, 50)); // the middle, scaled with the image
		assertEquals(Color.WHITE, bitmap.getPixel(100, 10));

		// Drawn alone, only the strokes are opaque; everything else is transparent.
		Bitmap alone = editor.getAnnotationImageWithSize(200, 100);
		assertEquals(Color.RED, alone.getPixel(100, 50));
		assertEquals(Color.TRANSPARENT, alone.getPixel(100, 10));

		// Undo removes the only stroke, leaving the editor empty again.
		editor.undo();
		assertTrue(editor.isEmpty());
		editor.addImage(alone);
		drag(editor, 10, 10, 90, 10);
		editor.clearStroke();
		// clearStroke removes strokes only, so the added image still counts as content.
		assertFalse(editor.isEmpty()); // the added image stays
		editor.setModified(false);
		editor.clear();
		assertTrue(editor.isEmpty());
		// Clearing marks the editor modified even after the flag was reset.
		assertTrue(editor.isModified());
	}
}
