/*
 * Checks single-face detection and feature extraction on synthetic grey images. A fresh
 * FaceRecognition is created and initialised before each test, and each picture is an 8-bit
 * luminance buffer of a light background with a mid-grey oval face and two dark eye patches. The
 * tests cover the face rectangle, the detection quality, feature length and how features respond
 * to position and eye spacing, images without a face, and a face cut off by the left edge at a
 * higher accuracy level.
 */
package com.obvavia.facerecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionTest {

	private FaceRecognition recognition;

	@Before
	public void create() {
		// init must succeed before detection can run.
		recognition = FaceRecognition.create();
		assertTrue(recognition.init(RuntimeEnvironment.getApplication()));
	}

	/** A grey picture (light background) with an oval face centred at cx, cy and two dark eyes eyeDx from its middle. */
	private static byte[] picture(int width, int height, int cx, int cy, int rx, int ry, int eyeDx) {
		// One byte per pixel in rows, width times height; the background is 200.
		byte[] pixels = new byte[width * height];
		Arrays.fill(pixels, (byte)200);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				double dx = (x - cx) / (double)rx, dy = (y - cy) / (double)ry;
				// Pixels inside the ellipse with radii rx and ry are face (120), except eye pixels
				// within 3 px of eyeDx to either side of the centre and within 3 rows of ry/3
				// above it, which are 20.
				if (dx * dx + dy * dy <= 1)
					pixels[y * width + x] = (byte)(Math.abs(Math.abs(x - cx) - eyeDx) < 3 && Math.abs(y - cy + ry / 3) < 3 ? 20 : 120);
			}
		return pixels;
	}

	@Test
	public void findsTheOneFaceWithItsPlaceQualityAndFeatures() {
		FaceRecognition.Result result = recognition.doSingleFaceDetectionAndFeatureExtraction(picture(160, 120, 70, 60, 25, 35, 10), 160, 120, 0);
		// The face at (70, 60) with radii 25 and 35 starts at left 70-25=45 and top 60-35=25.
		assertEquals(new Rect(45, 25, 96, 96), result.getFacePosition());
		assertEquals(FaceRecognition.Result.FACE_DETECTION_QUALITY_GOOD, result.getFaceDetectionQuality());
		assertEquals(64, result.getFaceFeature().length);

		byte[] moved = recognition.doSingleFaceDetectionAndFeatureExtraction(picture(160, 120, 100, 70, 25, 35, 10), 160, 120, 0).getFaceFeature();
		byte[] other = recognition.doSingleFaceDetectionAndFeatureExtraction(picture(160, 120, 70, 60, 25, 35, 16), 160, 120, 0).getFaceFeature();
		// Moving the face leaves the features the same, while eyes 16 px from the middle instead
		// of 10 give different ones.
		assertArrayEquals(result.getFaceFeature(), moved);
		assertFalse(Arrays.equals(result.getFaceFeature(), other));
	}

	@Test
	public void blankOrSpeckledImageHasNoFace() {
		byte[] blank = new byte[160 * 120];
		Arrays.fill(blank, (byte)90);
		// A uniform image, and the same image with one dark pixel, both give null rather than a
		// result.
		assertNull(recognition.doSingleFaceDetectionAndFeatureExtraction(blank, 160, 120, 0));
		blank[60 * 160 + 80] = 0;
		assertNull(recognition.doSingleFaceDetectionAndFeatureExtraction(blank, 160, 120, 0));
	}

	@Test
	public void faceCutByTheEdgeIsBadAndAccuracyRefinesFeatures() {
		// Accuracy level 1 gives 256-byte features, against 64 at the default.
		recognition.setAccuracyLevel(1);
		FaceRecognition.Result cut = recognition.doSingleFaceDetectionAndFeatureExtraction(picture(160, 120, 20, 60, 25, 35, 10), 160, 120, 0);
		// The oval centred at x=20 with radius 25 runs past the left edge, so the rectangle is
		// clipped to left 0 and quality is bad.
		assertEquals(new Rect(0, 25, 46, 96), cut.getFacePosition());
		assertEquals(FaceRecognition.Result.FACE_DETECTION_QUALITY_BAD, cut.getFaceDetectionQuality());
		assertEquals(256, cut.getFaceFeature().length);
	}
}
