/*
 * Runs a full-screen dialog whose Stage shows the current file and whose button bar offers camera,
 * gallery, cancel and done when editable, or just close. Camera and gallery launch an activity
 * with this object as the result listener. onActivityCompleted turns the result into a local file:
 * a video is kept as it is, and a picture goes through storePicture, which rotates, scales and
 * saves it and updates the file path, EXIF and mNewFile. The Stage then redraws from the new path.
 * mNewFile decides what Done reports, and mDecodedImage belongs to this editor and is recycled on
 * dismiss.
 */
package com.obvavia.longrange.forms;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.obvavia.Application;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.Size;
import com.obvavia.io.FileUtil;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.R;
import com.obvavia.ui.Activity;
import com.obvavia.ui.UIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a picture or video full screen. When editable, a new one is taken with the camera app or
 * chosen from the gallery (through activity results); a new picture is turned upright by its EXIF
 * orientation, scaled by the new-image rule and stored in its format. An annotation editor given
 * lies over the picture. The listener learns on close whether a new file was made.
 */
public class PictureEditor extends FileEditor implements Activity.OnActivityCompletedListener {

	public enum MediaType {
		PICTURE, VIDEO
	}

	/**
	 * Request codes handed to Application.launchActivity so camera and gallery results can be told
	 * apart; onActivityCompleted itself treats both the same way.
	 */
	static final int REQUEST_CAMERA = 0x7100;
	static final int REQUEST_GALLERY = 0x7101;

	private MediaType mMediaType = MediaType.PICTURE;
	private boolean mEditable;
	private boolean mAlwaysCreateNewFileAfterEdit;
	private NewImageInfo mNewImageInfo;
	private Bitmap mDisplayedImage;
	private Bitmap mDecodedImage;
	private ImageAnnotationEditor mAnnotationEditor;
	private ExifInterface mExif;
	/**
	 * Set true by each stored result and never reset here, so Done reports success once any new
	 * file has been stored by this editor.
	 */
	private boolean mNewFile;
	/**
	 * The temp file the camera app writes a picture to; it is set only between launching the
	 * camera and handling its result.
	 */
	private File mCameraOutputFile;
	private Dialog mDialog;
	/**
	 * Built by show; onActivityCompleted redraws it once it exists.
	 */
	private Stage mStage;

	public void setMediaType(MediaType mediaType) {
		mMediaType = mediaType;
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
	}

	public void setAlwaysCreateNewFileAfterEdit(boolean alwaysCreateNewFile) {
		mAlwaysCreateNewFileAfterEdit = alwaysCreateNewFile;
	}

	public void setNewImageInfo(NewImageInfo newImageInfo) {
		mNewImageInfo = newImageInfo;
	}

	/** Shown while no picture file is there (e.g. a video's thumbnail); the caller keeps it. */
	public void setDisplayedImage(Bitmap bitmap) {
		mDisplayedImage = bitmap;
	}

	public void setImageAnnotationEditor(ImageAnnotationEditor editor) {
		mAnnotationEditor = editor;
	}

	/** The EXIF of the new picture (orientation upright, as stored), or null. */
	public ExifInterface getExif() {
		return mExif;
	}

	/** The picture with the annotation editor's drawing over it, or null. */
	public Bitmap getImageWithAnnotation() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Mutable so mergeAnnotationOnImage can draw on the bitmap itself.
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(getFilePath(), options);
		// A missing or unreadable file gives null before the annotation editor is touched;
		// otherwise an annotation editor must have been set.
		return bitmap == null ? null : mAnnotationEditor.mergeAnnotationOnImage(bitmap);
	}

	/** A new file of that format holding the picture with the annotation drawn over it; its path. */
	public String getImageWithAnnotation(Bitmap.CompressFormat format) {
		return mAnnotationEditor.mergeAnnotationOnImage(getFilePath(), format);
	}

	public void show(Context context) {
		mStage = new Stage(context);
		LinearLayout buttons = new LinearLayout(context);
		// Editable mode offers new media and a choice between Cancel and Done; read-only mode
		// offers only Close, which reports no new file.
		if (mEditable) {
			addButton(buttons, R.string.main_media_cmd_camera, v -> capture(true));
			addButton(buttons, R.string.main_media_cmd_gallery, v -> capture(false));
			addButton(buttons, R.string.main_cmd_cancel, v -> close(false));
			// Done reports true only if a result was stored (mNewFile), so Done without a new file
			// acts like Cancel.
			addButton(buttons, R.string.main_cmd_done, v -> close(mNewFile));
		} else {
			addButton(buttons, R.string.main_cmd_close, v -> close(false));
		}
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		// The stage takes all the height the button bar leaves (height 0, weight 1).
		root.addView(mStage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons);
		mDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mDialog.setContentView(root);
		// Back or any other cancel of the dialog counts as Cancel.
		mDialog.setOnCancelListener(d -> close(false));
		mDialog.show();
	}

	/** Closes without telling the listener. */
	public void dismiss() {
		// mDialog is null when not shown or already dismissed, so a second call leaves the views
		// alone.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
			mStage.removeAllViews();
		}
		// Only the picture decoded here is recycled; mDisplayedImage belongs to the caller.
		if (mDecodedImage != null) {
			mDecodedImage.recycle();
			mDecodedImage = null;
		}
	}

	private void close(boolean succeeded) {
		// Dismisses first, so the dialog is gone before complete reports the result.
		dismiss();
		complete(succeeded);
	}

	private void addButton(LinearLayout bar, int textId, View.OnClickListener listener) {
		Button button = new Button(bar.getContext());
		button.setText(textId);
		button.setOnClickListener(listener);
		bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	private void capture(boolean camera) {
		boolean video = mMediaType == MediaType.VIDEO;
		Intent intent;
		if (camera) {
			// A picture capture is given an output file; a video capture is not, so its result has
			// to come back as a Uri in the result data.
			intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
			if (!video) {
				try {
					Context context = Application.getAppContext();
					File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					// The camera app writes into a new jpg temp file in the app's external
					// pictures directory, shared through the package's FileProvider authority with
					// write permission granted.
					mCameraOutputFile = FileUtil.createTempFile(dir.getAbsolutePath(), "jpg");
					Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mCameraOutputFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} catch (IOException e) {
					// If the temp file cannot be made, the error is shown and no activity is
					// launched.
					UIUtil.showError(e);
					return;
				}
			}
		} else {
			// The picker is filtered by media type; CATEGORY_OPENABLE asks for a Uri that can be
			// opened as a stream, which onActivityCompleted relies on.
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType(video ? "video/*" : "image/*")
					.addCategory(Intent.CATEGORY_OPENABLE);
		}
		Application.launchActivity(intent, camera ? REQUEST_CAMERA : REQUEST_GALLERY, this);
	}

	@Override
	public void onActivityCompleted(int requestCode, int resultCode, Intent data) {
		// Taken and cleared first, so the camera file serves this result only and is deleted in
		// finally whatever happens.
		File cameraFile = mCameraOutputFile;
		mCameraOutputFile = null;
		File copy = null;
		try {
			if (resultCode != android.app.Activity.RESULT_OK)
				return;
			// A Uri in the result (gallery, video capture, or a camera app that returns one) wins
			// over the camera file: its content is copied to a temp file, with an mp4 extension
			// for video.
			Uri uri = data != null ? data.getData() : null;
			File source = cameraFile;
			if (uri != null) {
				copy = FileUtil.createTempFile(mMediaType == MediaType.VIDEO ? "mp4" : null);
				try (InputStream in = Application.getAppContext().getContentResolver().openInputStream(uri);
						OutputStream out = new FileOutputStream(copy)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				}
				source = copy;
			}
			// A cancelled result, a missing source or an empty file changes nothing, so the
			// earlier file and mNewFile stay as they were.
			if (source == null || source.length() == 0)
				return;
			if (mMediaType == MediaType.VIDEO) {
				setFilePath(source.getAbsolutePath());
				// The copied video becomes the file itself, so it must survive finally; a
				// picture's copy is deleted there because storePicture writes to another file.
				copy = null; // kept: it is the new video
				mNewFile = true;
			} else {
				storePicture(source);
			}
			if (mStage != null)
				mStage.showFile();
		} catch (IOException e) {
			UIUtil.showError(e);
		} finally {
			// The camera file is always deleted: by now storePicture has written the picture
			// elsewhere, and a video capture has no camera file.
			if (cameraFile != null)
				cameraFile.delete();
			if (copy != null)
				copy.delete();
		}
	}

	private void storePicture(File source) throws IOException {
		ExifInterface exif = new ExifInterface(source.getAbsolutePath());
		int degrees = 0;
		// Only the three rotations are mapped; normal, flipped and transposed orientations leave
		// degrees at 0.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(source.getAbsolutePath(), options);
		// The rule applies to the picture as it is seen, that is after the rotation.
		int width = degrees % 180 == 0 ? options.outWidth : options.outHeight;
		int height = degrees % 180 == 0 ? options.outHeight : options.outWidth;
		Size size = new Size(width, height);
		ImageScalingInfo scaling = mNewImageInfo != null ? mNewImageInfo.getImageScaling() : null;
		// The rule is used only when one is set, it is not zero and it resolves to a size with
		// area; otherwise the picture keeps its upright size.
		if (scaling != null && !scaling.isZero() && !scaling.resolve(width, height).hasZeroArea())
			size = scaling.resolve(width, height);

		options.inJustDecodeBounds = false;
		// Decode-time shrink factor on the upright sizes. Example: a 4000x3000 file rotated 90 is
		// 3000x4000 upright; a rule resolving to 750x1000 gives min(3000/750, 4000/1000) = 4, so
		// it decodes at 1000x750 and rotates to exactly 750x1000. With no rule the factor is 1.
		// BitmapFactory rounds a factor that is not a power of two down to one.
		options.inSampleSize = Math.max(1, Math.min(width / size.getWidth(), height / size.getHeight()));
		Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
		if (bitmap == null)
			throw new IOException("Cannot read the picture");
		// Rotation comes after decoding, which is why the factor above swaps width and height for
		// 90 and 270.
		if (degrees != 0) {
			Bitmap rotated = BitmapUtil.rotate(bitmap, degrees);
			bitmap.recycle();
			bitmap = rotated;
		}
		// Sampling only shrinks by whole factors, so a filtered resize brings the bitmap to the
		// exact target size when it still differs.
		if (bitmap.getWidth() != size.getWidth() || bitmap.getHeight() != size.getHeight()) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		Bitmap.CompressFormat format = mNewImageInfo != null ? mNewImageInfo.getImageFormat() : Bitmap.CompressFormat.JPEG;
		// A new temp file with the format's extension when every edit must make a new file or
		// there is no file yet; otherwise the current file is overwritten.
		File target = mAlwaysCreateNewFileAfterEdit || getFilePath() == null
				? FileUtil.createTempFile(format == Bitmap.CompressFormat.PNG ? "png" : "jpg")
				: new File(getFilePath());
		BitmapUtil.saveBitmapToFile(bitmap, target, 90, format);
		bitmap.recycle();
		// The pixels are now upright, so the kept EXIF says normal orientation; it is only held
		// for getExif and is not written to any file here.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
		mExif = exif;
		setFilePath(target.getAbsolutePath());
		mNewFile = true;
	}

	/** The picture fitted in the middle with the annotation editor over it, or the video filling it. */
	private class Stage extends ViewGroup {
		private final ImageView mImageView;
		private VideoView mVideoView;

		Stage(Context context) {
			super(context);
			mImageView = new ImageView(context);
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(mImageView);
			// The annotation editor may still belong to the stage of an earlier show, and a view
			// can have only one parent, so it is detached before being added over the image view.
			if (mAnnotationEditor != null) {
				if (mAnnotationEditor.getParent() != null)
					((ViewGroup)mAnnotationEditor.getParent()).removeView(mAnnotationEditor);
				// Annotation editing follows this editor's editable flag.
				mAnnotationEditor.setEnableEdit(mEditable);
				addView(mAnnotationEditor);
			}
			// The first display uses the current file, or the caller's image when there is none.
			showFile();
		}

		void showFile() {
			String path = getFilePath();
			boolean exists = path != null && new File(path).exists();
			Bitmap bitmap = mDisplayedImage;
			// A picture on disk is decoded to fit the display's pixel size with its aspect ratio
			// kept, after the previous decode is recycled; for a video, or a file not there yet,
			// the caller's image is shown.
			if (mMediaType == MediaType.PICTURE && exists) {
				if (mDecodedImage != null)
					mDecodedImage.recycle();
				DisplayMetrics dm = getResources().getDisplayMetrics();
				bitmap = mDecodedImage = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(path, dm.widthPixels, dm.heightPixels);
			} else if (mMediaType == MediaType.VIDEO && exists) {
				// One video view is made on first need and reused; each call points it at the
				// current path and starts playback.
				if (mVideoView == null) {
					mVideoView = new VideoView(getContext());
					addView(mVideoView);
				}
				mVideoView.setVideoPath(path);
				mVideoView.start();
			}
			mImageView.setImageBitmap(bitmap);
			// Layout has to run again because the picture's box depends on the bitmap's size.
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The stage takes whatever size its parent gives; in show that is the space above the
			// buttons.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l, height = b - t;
			// The video fills the whole stage.
			if (mVideoView != null)
				layoutChild(mVideoView, 0, 0, width, height);
			// Same choice as showFile: the decoded picture when there is one, else the caller's
			// image.
			Bitmap bitmap = mMediaType == MediaType.PICTURE && mDecodedImage != null ? mDecodedImage : mDisplayedImage;
			int w = 0, h = 0;
			// A missing, recycled or empty bitmap leaves a 0x0 box in the centre.
			if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
				// Fits inside while keeping the aspect ratio. Example: stage 1080x1920, bitmap
				// 1000x750: scale min(1.08, 2.56) = 1.08, box 1080x810 at x 0, y (1920-810)/2 =
				// 555.
				float scale = Math.min((float)width / bitmap.getWidth(), (float)height / bitmap.getHeight());
				w = Math.round(bitmap.getWidth() * scale);
				h = Math.round(bitmap.getHeight() * scale);
			}
			int x = (width - w) / 2, y = (height - h) / 2;
			layoutChild(mImageView, x, y, w, h);
			// The annotation editor gets exactly the picture's box, so its drawing lines up with
			// the shown picture.
			if (mAnnotationEditor != null)
				layoutChild(mAnnotationEditor, x, y, w, h);
		}

		private void layoutChild(View child, int x, int y, int w, int h) {
			// EXACTLY specs force each child to the given box whatever size it asks for.
			child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			child.layout(x, y, x + w, y + h);
		}
	}
}
