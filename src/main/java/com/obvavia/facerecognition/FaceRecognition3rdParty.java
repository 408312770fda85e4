package com.obvavia.facerecognition;

import com.obvavia.facerecognition.engine.FaceEngine;

/** Face recognition over the third-party face engine. */
public class FaceRecognition3rdParty extends FaceRecognition {

	/** The engine's quality (0 to 100) from which a face counts as good. */
	private static final int GOOD_QUALITY = 50;

	private FaceEngine mEngine;
	private int mAccuracyLevel;

	@Override
	public boolean init(Object obj) {
		mEngine = new FaceEngine();
		return true;
	}

	@Override
	public void dispose() {
		mEngine = null;
	}

	/** The face's position, quality and features, or null when the image has no face. */
	@Override
	public Result doSingleFaceDetectionAndFeatureExtraction(byte[] imagePixels, int width, int height, int roll) {
		FaceEngine.Face face = mEngine.detectSingleFace(imagePixels, width, height, roll, mAccuracyLevel);
		if (face == null)
			return null;
		Result result = new Result();
		result.setFacePosition(face.left, face.top, face.right, face.bottom,
				face.quality >= GOOD_QUALITY ? Result.FACE_DETECTION_QUALITY_GOOD : Result.FACE_DETECTION_QUALITY_BAD);
		result.setFaceFeature(face.features);
		return result;
	}

	@Override
	public void setAccuracyLevel(int accuracyLevel) {
		mAccuracyLevel = accuracyLevel;
	}
}
