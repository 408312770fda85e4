/*
 * Tests the app's bitmap and geometry helpers with Robolectric's native graphics, so pixels, PNG,
 * JPEG and WebP encoding are real. They cover tinted image resources cached by resource and style
 * attribute, per-pixel transforms, scaled decoding from files, tile merging, in-place format
 * conversion, scaling rules read from a runtime byte buffer, unit parsing, and the Rectangle, Size
 * and Padding arithmetic. Each test builds the Activity first, and the helpers below write their
 * files into the app's cache directory.
 */
package com.obvavia.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.Length;
import com.obvavia.ui.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

	@Before
	public void startApp() {
		// Starting the Activity first gives the helpers a theme for attributes like colorAccent
		// and an app context for files.
		Robolectric.buildActivity(Activity.class).setup();
	}

	private static Bitmap solid(int w, int h, int color) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * Saved as PNG at quality 100 under the app cache directory; the path is returned so tests can
	 * decode the file or pass its path on.
	 */
	private static String savePng(Bitmap bitmap, String name) throws Exception {
		File file = new File(Application.getAppContext().getCacheDir(), name);
		BitmapUtil.saveBitmapToFile(bitmap, file, 100, Bitmap.CompressFormat.PNG);
		return file.getPath();
	}

	@Test
	public void tintedImageResourcesAreCachedOnePerStyleAttribute() {
		int res = android.R.drawable.star_big_on;
		int attr = android.R.attr.colorAccent;
		// Bitmaps are cached per resource and attribute pair: the same pair returns the same
		// object, and attribute 0 gives an untinted one.
		Bitmap tinted = AppImageResourceManager.getBitmap(res, attr);
		assertSame(tinted, AppImageResourceManager.getBitmap(res, attr));
		Bitmap plain = AppImageResourceManager.getBitmap(res, 0);
		assertSame(plain, AppImageResourceManager.getBitmap(res, 0));
		assertNotSame(tinted, plain);
		int accent = AppResourceManager.getIntValueFromAttribute(attr);
		int x = tinted.getWidth() / 2, y = tinted.getHeight() / 2;
		// Only the RGB bytes are compared; the tint takes the accent colour's RGB while the
		// pixel's alpha matches the plain bitmap, checked next.
		assertEquals(accent & 0xFFFFFF, tinted.getPixel(x, y) & 0xFFFFFF);
		assertEquals(Color.alpha(plain.getPixel(x, y)), Color.alpha(tinted.getPixel(x, y)));
		Size size = new Size();
		AppImageResourceManager.getDrawable(res, attr, size);
		// getDrawable reports the tinted bitmap's width through the Size argument.
		assertEquals(tinted.getWidth(), size.getWidth());
	}

	@Test
	public void monochromeKeepsAlphaAndInvertFlipsColours() {
		// Pixel 0 is opaque, and pixel 1 is set to 0, which is fully transparent.
		Bitmap src = solid(2, 1, 0xFF102030);
		src.setPixel(1, 0, 0);
		// The colour passed has alpha 0, yet the opaque pixel comes out 0xFFFF0000 and the
		// transparent one stays 0, so alpha comes from the source pixel.
		Bitmap mono = BitmapUtil.monochrome(src, 0x00FF0000);
		assertEquals(0xFFFF0000, mono.getPixel(0, 0));
		assertEquals(0, mono.getPixel(1, 0));
		// Inverting flips each colour byte and keeps alpha: 0x10, 0x20, 0x30 become 0xEF, 0xDF,
		// 0xCF.
		assertEquals(0xFFEFDFCF, BitmapUtil.invert(src).getPixel(0, 0));
		// A 90 degree turn swaps width and height, 200x100 becoming 100x200.
		Bitmap rotated = BitmapUtil.rotate(solid(200, 100, Color.RED), 90);
		assertEquals(100, rotated.getWidth());
		assertEquals(200, rotated.getHeight());
	}

	@Test
	public void scaledDecodeKeepsOrFixesTheAspectRatio() throws Exception {
		String path = savePng(solid(400, 200, Color.BLUE), "wide.png");
		// A 400x200 image fitted into 100x100 keeps its 2:1 ratio: width 100, height 50.
		Bitmap sampled = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(path, 100, 100);
		assertEquals(100, sampled.getWidth());
		assertEquals(50, sampled.getHeight());
		// getScaledBitmap stretches to exactly 100x100 and the colour survives.
		Bitmap exact = BitmapUtil.getScaledBitmap(path, 100, 100);
		assertEquals(100, exact.getHeight());
		assertEquals(Color.BLUE, exact.getPixel(50, 50));
		assertEquals(new Size(400, 200), BitmapUtil.getImageSize(path));
		// A file that cannot be read gives size -1 by -1.
		assertEquals(new Size(-1, -1), BitmapUtil.getImageSize(path + ".missing"));
	}

	@Test
	public void tileMergeWritesTheMergedTileIntoTheWholeTarget() throws Exception {
		String source = savePng(solid(5, 5, Color.RED), "source.png");
		String target = savePng(solid(5, 5, Color.BLUE), "target.png");
		// With arguments 2, 2, 1, 1 the source shows at the far corner (4, 4), (1, 1) keeps the
		// target's blue, and the target stays 5 px wide.
		BitmapUtil.mergeImageInTiles(source, target, Bitmap.CompressFormat.PNG, 2, 2, 1, 1);
		Bitmap merged = BitmapFactory.decodeFile(target);
		assertEquals(5, merged.getWidth());
		assertEquals(Color.RED, merged.getPixel(4, 4));
		assertEquals(Color.BLUE, merged.getPixel(1, 1));
		// With these zero arguments (1, 1) is left blue.
		BitmapUtil.mergeImageInTiles(source, target, Bitmap.CompressFormat.PNG, 0, 2, 0, 0);
		assertEquals(Color.BLUE, BitmapFactory.decodeFile(target).getPixel(1, 1));
	}

	@Test
	public void imageFilesAreConvertedInPlace() throws Exception {
		String path = savePng(solid(40, 20, Color.GREEN), "convert.png");
		// The PNG is replaced in place by a JPEG of 10x20, a different ratio from the original
		// 40x20.
		assertTrue(Image.convertToJpgFile(path, 90, 10, 20));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the header, filling mime type and size without decoding
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(10, options.outWidth);
		assertEquals(20, options.outHeight);
		String webp = new File(new File(path).getParent(), "asWebp").getPath();
		// Although lossless WebP is requested, the file at this path decodes as PNG.
		BitmapUtil.saveBitmapToFile(solid(2, 2, Color.RED), webp, 50, Bitmap.CompressFormat.WEBP_LOSSLESS);
		BitmapFactory.decodeFile(webp, options);
		assertEquals("image/png", options.outMimeType);
	}

	@Test
	public void scalingInfoFromTheRuntimesBuffer() {
		// Four little-endian ints: 50 percent for width, then 0 pixels for height.
		ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(50).putInt(Length.PERCENT).putInt(0).putInt(Length.PIXELS).flip();
		ImageScalingInfo half = ImageScalingInfo.fromByteBuffer(buffer);
		// Width is 50% of 200, giving 100; the zero height comes out as 50, which keeps the 2:1
		// ratio of 200x100.
		assertEquals(new Size(100, 50), half.resolve(200, 100));
		ImageScalingInfo exact = new ImageScalingInfo(new Length(30, Length.PIXELS), new Length(60, Length.PIXELS));
		// Pixel lengths ignore the source size.
		assertEquals(new Size(30, 60), exact.resolve(200, 100));
		ImageScalingInfo none = new ImageScalingInfo(new Length(0, 0), new Length(0, 0));
		assertTrue(none.isZero());
		// With both lengths zero, resolve returns the source size unchanged.
		assertEquals(new Size(7, 9), none.resolve(7, 9));
		Bitmap src = solid(200, 100, Color.RED);
		Bitmap scaled = half.scaleBitmap(src);
		assertEquals(100, scaled.getWidth());
		// Even with nothing to scale, scaleBitmap returns a new bitmap and not the source.
		assertNotSame(src, none.scaleBitmap(src));
	}

	@Test
	public void pixelsParseNumberAndUnit() {
		// The expected millimetre value is worked out from the same display metrics the parser
		// uses.
		float mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 12.5f,
				Application.getAppContext().getResources().getDisplayMetrics());
		assertEquals(mm, Pixels.parse("12.5mm"), 0.001f);
		assertEquals(mm, Pixels.parse("12.5MM"), 0.001f);
		// A number without a unit passes through as is, and "pt" here also leaves 5 unchanged.
		assertEquals(35f, Pixels.parse("35"), 0f);
		assertEquals(5f, Pixels.parse("5pt"), 0f);
		// A unit without a number, an empty string, a lone dot and a leading letter all give 0.
		assertEquals(0f, Pixels.parse("mm"), 0f);
		assertEquals(0f, Pixels.parse(""), 0f);
		assertEquals(0f, Pixels.parse("."), 0f);
		assertEquals(0f, Pixels.parse("x5px"), 0f);
	}

	@Test
	public void rectanglesAndSizes() {
		// Bounds are left, top, right, bottom: 30-10 by 50-20 is 20x30.
		Rectangle rect = Rectangle.fromBounds(10, 20, 30, 50);
		assertEquals(new Size(20, 30), rect.getSize());
		// Right and bottom are exclusive: (29, 49) is inside, while x equal to the right edge 30
		// is outside.
		assertTrue(rect.containsPoint(new Point(29, 49)));
		assertTrue(!rect.containsPoint(30, 20));
		// Moving the left edge to 15 keeps the right edge at 30, so the width shrinks to 15.
		rect.setLeftKeepRight(15);
		assertEquals(30, rect.getRight());
		// Sixteen bytes hold the rectangle's four ints, which are read back after flip.
		ByteBuffer buffer = ByteBuffer.allocate(16);
		rect.writeToByteBuffer(buffer);
		buffer.flip();
		assertEquals(15, Rectangle.fromByteBuffer(buffer).getLeft());
		Size size = new Size(10, 5);
		// Padding 8 plus 8 exceeds the width of 10, so width clamps to 0; height 5 minus 1 plus 1
		// gives 3.
		size.applyPadding(new Padding(8, 1, 8, 1));
		assertEquals(new Size(0, 3), size);
		size.setTo(800, 600);
		// An 800x600 size is turned so height is the larger side: 600x800.
		size.ensureIsPortrait();
		assertEquals(new Size(600, 800), size);
		// 16777215 is 0x00FFFFFF, the same RGB as white with alpha 0, and only that value counts
		// as undefined.
		assertTrue(ColorUtil.isUndefined(16777215));
		assertTrue(!ColorUtil.isUndefined(Color.WHITE));
	}
}
