/*
 * Builds the launcher activity and idles the main looper. It then walks every element handle of
 * the current form, finds each element's Java object and outer view, and prints the runtime's
 * frame in dp next to the view's placement in pixels. Last, it draws the decor view into a bitmap
 * and writes it as a PNG.
 */
package com.obvavia;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obvavia.longrange.forms.LRElement;
import com.obvavia.runtime.Forms;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start under Robolectric (README, Start): opens the launcher activity, prints each
 * element of the first form with its frame and value, and saves a screenshot to
 * target/start-screen.png. Not a test: surefire runs it only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h568dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Runs the work posted during start, so the form and its views exist before they are read.
		shadowOf(getMainLooper()).idle();

		System.out.println("Form \"" + NativeRuntime.get(Forms.form(), "name") + "\":");
		for (long handle : Forms.allElements(Forms.form())) {
			// The handle is turned into its Java element object; the cast fails for any object
			// that is not an LRElement.
			LRElement element = (LRElement)NativeRuntime.object(handle);
			View view = element.getOuterView();
			Object value = NativeRuntime.get(handle, "value");
			// The frame is in dp and the view's placement is in pixels. At xhdpi (density 2) a 100
			// dp width should show as 200 px. Array values are printed deeply and null as "-".
			System.out.printf("  %-8s %-9s %-12s frame %d,%d %dx%d dp  z %d  in container %d,%d %dx%d px  value %s%n",
					NativeRuntime.get(handle, "name"), NativeRuntime.get(handle, "type"), element.getClass().getSimpleName(),
					NativeRuntime.getInt(handle, "x"), NativeRuntime.getInt(handle, "y"),
					NativeRuntime.getInt(handle, "width"), NativeRuntime.getInt(handle, "height"), element.getZIndex(),
					view.getLeft(), view.getTop(), view.getWidth(), view.getHeight(),
					value instanceof Object[] ? Arrays.deepToString((Object[])value) : value == null ? "-" : value);
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels rather than a recorded stub.
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory. FileOutputStream throws if target does
		// not exist.
		File file = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
