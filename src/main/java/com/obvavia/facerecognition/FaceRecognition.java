/*
 * Abstract face detection and feature-extraction service whose implementation is loaded by class
 * name at runtime in create. Subclasses supply initialization, detection on raw pixels with a roll
 * value, accuracy tuning and disposal.
 */
package com.obvavia.facerecognition;

import android.graphics.Rect;

public abstract class FaceRecognition {

	public static FaceRecognition create() {
		FaceRecognition r;
		// Any failure, such as the class being absent, lacking a public no-argument constructor or
		// not extending this type, is printed and yields null, so callers must check.
		try {
			r = (FaceRecognition) Class
					.forName("com.obvavia.facerecognition.FaceRecognition3rdParty")
					.getConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			r = null;
		}
		return r;
	}

	static public class Result {
		private Rect facePosition;
		private byte[] faceFeatureData;
		private int faceQuality;
		
		public final static int FACE_DETECTION_QUALITY_GOOD = 0;
		public final static int FACE_DETECTION_QUALITY_BAD = 1;

		/**
		 * facePosition is created once and overwritten in place, so getFacePosition returns the
		 * live object.
		 */
		public Result() {
			facePosition = new Rect();
		}

		public void setFacePosition(int left, int top, int rightPlus1,
				int bottomPlus1, int quality) {
			facePosition.left = left;
			facePosition.top = top;
			facePosition.right = rightPlus1;
			facePosition.bottom = bottomPlus1;
			faceQuality = quality;
		}

		public Rect getFacePosition() {
			return facePosition;
		}
		
		public int getFaceDetectionQuality() {
			return faceQuality;
		}

		public void setFaceFeature(byte[] faceFeatureData) {
			this.faceFeatureData = faceFeatureData;
		}
		
		public byte[] getFaceFeature() {
			return faceFeatureData;
		}
	}
	
	public abstract boolean init(Object obj);	//Init whatever need to be initialized.
	
	public abstract void dispose();

	public abstract Result doSingleFaceDetectionAndFeatureExtraction(
			byte[] imagePixels, int width, int height, int roll);
	
	public abstract void setAccuracyLevel(int accuracyLevel);
}
