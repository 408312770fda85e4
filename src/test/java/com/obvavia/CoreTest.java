/*
 * Robolectric tests of the core helpers: reference-counted containers and native references,
 * string, bit and path utilities, temporary files, permission requests, error dialogs and absolute
 * layout params. Each test runs after a fresh Activity is built, so the permission and dialog
 * tests have an activity to work on. The assertions record the expected results, including the
 * edge cases for blank keys, repeated releases and repeated disposal.
 */
package com.obvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.Point;
import com.obvavia.io.FileUtil;
import com.obvavia.io.PathUtil;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Activity;
import com.obvavia.ui.UIUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	private Activity mActivity;

	@Before
	public void startApp() {
		// setup() drives the activity through create, start and resume, so shadowOf(mActivity) can
		// report its permission requests.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Records its disposal, so the test can see the moment the last reference is released.
	 */
	private static class Counted extends ReferenceCountedObject<String> {
		boolean disposed;

		Counted(String value) {
			super(value);
		}

		@Override
		protected void disposeObject(String value) {
			disposed = true;
		}
	}

	@Test
	public void containerCachesByNormalisedKeyAndDropsTheObjectWithItsLastReference() {
		// A one-element array lets the lambda count the factory calls. The count also goes into
		// the value, which tells the second creation apart from the first.
		final int[] created = { 0 };
		ReferenceCountedObjectContainer<String, String> container = new ReferenceCountedObjectContainer<>(
				key -> new Counted("value of " + key + " #" + ++created[0]));
		ReferenceCountedObjectTracker<String> first = new ReferenceCountedObjectTracker<>();
		ReferenceCountedObjectTracker<String> second = new ReferenceCountedObjectTracker<>();
		Counted a = (Counted)container.get(" Foo ", first);
		// The factory receives the key as given, " Foo ", yet "FOO" returns the same object, so
		// entries are found by a normalised key.
		assertEquals("value of  Foo  #1", a.getObject());
		assertSame(a, container.get("FOO", second));
		assertEquals(1, container.size());
		first.release(a);
		assertFalse(a.isDisposed());
		second.release(a);
		// The second tracker releases again after its reference is gone. The test expects no
		// failure, the object disposed, and the container empty.
		second.release(a);
		assertTrue(a.disposed);
		assertTrue(container.isEmpty());
		// The entry was dropped, so "foo" calls the factory again and gets object #2.
		assertEquals("value of foo #2", container.getObject("foo"));
		// A blank key gives null without calling the factory, since created stays at 2.
		assertNull(container.get("  ", first));
		assertEquals(2, created[0]);
	}

	@Test
	public void nativeReferencesCountInTheRuntime() {
		long handle = NativeRuntime.create(null);
		ReferenceToNativeObject strong = ReferenceToNativeObject.createStrong(handle);
		ReferenceToNativeObject weak = ReferenceToNativeObject.createWeak(handle);
		// The traced counts are these: 2 after both references, still 2 after the weak dispose, 1
		// after the strong dispose (its second dispose changes nothing), and no object once the
		// CppObjectReference is disposed.
		assertEquals(2, NativeRuntime.refCount(handle));
		weak.dispose();
		assertEquals(2, NativeRuntime.refCount(handle));
		strong.dispose();
		strong.dispose();
		assertEquals(1, NativeRuntime.refCount(handle));
		assertTrue(strong.isNull());
		CppObjectReference ref = new CppObjectReference(handle, false);
		assertEquals(handle, ref.getCppObject());
		ref.dispose();
		assertFalse(NativeRuntime.exists(handle));
	}

	@Test
	public void stringHelpers() {
		// The two flags decide what happens to null and blank parts. With false they are dropped,
		// giving "a,b". With true they stay as empty entries, giving "a,,,b".
		assertEquals("a,b", StringUtil.join(",", true, false, "a", null, " ", "b"));
		assertEquals("a,,,b", StringUtil.join(",", true, true, "a", null, " ", "b"));
		assertEquals("foo", StringUtil.keystr("  Foo "));
		assertNull(StringUtil.nullIfEmptyString("  ", true));
		// Reading stops at the first zero byte within the 4 bytes, so 'x' is left out.
		assertEquals("ab", StringUtil.extractNullTerminatedFromByteBuffer(ByteBuffer.wrap(new byte[] { 'a', 'b', 0, 'x' }), 4));
		assertEquals("/x", StringUtil.ensureDoesNotStartWith("//x", "/", false));
	}

	@Test
	public void bitsAreGivenByIndex() {
		// Bit 0 set in 0 gives 1. Clearing bit 3 of 9 (binary 1001) leaves bit 0 on.
		int flags = BitUtil.set(true, 0, 0);
		assertEquals(1, flags);
		assertTrue(BitUtil.isOn(BitUtil.set(true, flags, 3), 3));
		assertFalse(BitUtil.isOn(BitUtil.set(false, 9, 3), 3));
		assertTrue(BitUtil.isOn(BitUtil.set(false, 9, 3), 0));
	}

	@Test
	public void pathsAndTempFiles() throws IOException {
		// Exactly one slash joins the parts, and an empty base gives the name alone.
		assertEquals("res/img.png", PathUtil.combinePath("res/", "/img.png"));
		assertEquals("img.png", PathUtil.combinePath("", "img.png"));
		assertEquals("file:///a/b", PathUtil.getDirectoryName("file:///a/b/c.html"));
		assertEquals("html", PathUtil.getExtension("/a/b/c.html"));
		// A dot in a directory name is not taken as an extension.
		assertEquals("", PathUtil.getExtension("/a.d/readme"));
		File jpg = FileUtil.createTempFile("jpg");
		File mp4 = FileUtil.createTempFile(jpg.getParent(), ".mp4");
		// Whether the extension is given with or without its dot, the name ends in a single dot.
		assertTrue(jpg.getName().endsWith(".jpg") && !jpg.getName().endsWith("..jpg"));
		assertTrue(mp4.getName().endsWith(".mp4") && !mp4.getName().endsWith("..mp4"));
		try (FileWriter writer = new FileWriter(jpg)) {
			// Non-ASCII text makes any change in copying or decoding show up.
			writer.write("grüße");
		}
		File copy = FileUtil.createCopyOfFileInExternalStorage(jpg.getPath());
		assertEquals("grüße", FileUtil.readAllText(copy.getPath()));
	}

	@Test
	public void permissionRequestRunsTheActionOfTheAnswer() {
		PermissionHelper helper = PermissionHelper.create(1);
		// Robolectric grants no permission until grantPermissions, so the first check is false.
		assertFalse(helper.checkPermission());
		final int[] runs = { 0, 0 };
		helper.requestPermission(() -> runs[0]++, () -> runs[1]++);
		// The request code is read back from the shadow, so the answers below go to the request
		// the helper made.
		int code = shadowOf(mActivity).getLastRequestedPermission().requestCode;
		mActivity.onRequestPermissionsResult(code, new String[] { "android.permission.CAMERA" },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(0, runs[0]);
		assertEquals(1, runs[1]);
		// An empty permission list with a grant result must not run the granted action.
		mActivity.onRequestPermissionsResult(code, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(0, runs[0]);
		shadowOf(mActivity.getApplication()).grantPermissions("android.permission.CAMERA");
		assertTrue(helper.checkPermission());
	}

	@Test
	public void errorsShowOnTheMainActivityAndViewsLeaveTheirParent() {
		UIUtil.showError(new IOException("disk full"));
		// showError posts its work to the main thread, so the looper is idled before the dialog is
		// read. The message comes from getLocalizedMessage.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("disk full", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		FrameLayout parent = new FrameLayout(mActivity);
		TextView child = new TextView(mActivity);
		parent.addView(child);
		UIUtil.removeViewFromParent(child);
		// The second call finds no parent and does nothing.
		UIUtil.removeViewFromParent(child);
		assertEquals(0, parent.getChildCount());
	}

	@Test
	public void absoluteLayoutParamsPlaceTheView() {
		TextView view = new TextView(mActivity);
		// Left 10 and bottom 60 (20 + 40) show that the arguments are x, y, width and height.
		AbsLayoutParams.setViewLayoutParamsToRect(view, 10, 20, 30, 40);
		AbsLayoutParams.layoutViewWithCurrentParams(view);
		assertEquals(10, view.getLeft());
		assertEquals(60, view.getBottom());
		// A spec of 0 is UNSPECIFIED with size 0, so the view takes its natural size.
		view.measure(0, 0);
		AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(view, new Point(5, 6));
		AbsLayoutParams.layoutViewWithCurrentParams(view);
		assertEquals(5 + view.getMeasuredWidth(), view.getRight());
		// The bounds 1, 2, 11, 22 give a height of 22 - 2 = 20, so the last two arguments are
		// right and bottom.
		view.setLayoutParams(AbsLayoutParams.fromBounds(1, 2, 11, 22));
		assertEquals(20, view.getLayoutParams().height);
	}
}
