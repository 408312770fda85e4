package com.obvavia.longrange.forms;

/** An editor of one file; it tells its listener when it closes, and whether a new file was made. */
public abstract class FileEditor {

	public interface OnCompletedListener {
		void onCompleted(FileEditor editor, boolean succeeded);
	}

	private String mFilePath;
	private OnCompletedListener mOnCompletedListener;

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public void setOnCompletedListener(OnCompletedListener listener) {
		mOnCompletedListener = listener;
	}

	protected void complete(boolean succeeded) {
		if (mOnCompletedListener != null)
			mOnCompletedListener.onCompleted(this, succeeded);
	}
}
