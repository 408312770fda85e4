package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.obvavia.Application;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A view that draws strokes over an image. Strokes are kept in coordinates relative to the view's
 * size (0..1 on each axis), so the annotation can be drawn over the image at any size. An image
 * added with addImage (an earlier annotation) lies under the strokes. In place, a tap that draws
 * nothing asks the delegate for the context menu.
 */
public class ImageAnnotationEditor extends View {

	public interface InplaceEditDelegate {
		void onOpenContextMenu();
	}

	private static final class Stroke {
		final Path path = new Path();
		final int color;
		final float width; // relative to the view's width
		Stroke(int color, float width) {
			this.color = color;
			this.width = width;
		}
	}

	private final List<Stroke> mStrokes = new ArrayList<>();
	private Bitmap mImage;
	private Stroke mCurrent;
	private float mDownX, mDownY;
	private boolean mMoved;
	private int mStrokeColor = Color.RED;
	private int mStrokeWidth = 2;
	private boolean mEnableEdit = true;
	private boolean mInplaceEdit;
	private boolean mModified;
	private InplaceEditDelegate mInplaceEditDelegate;

	public ImageAnnotationEditor(Context context) {
		super(context);
	}

	public void setStrokeColor(int color) {
		mStrokeColor = color;
	}

	/** Width in dp. */
	public void setStrokeWidth(int width) {
		mStrokeWidth = width;
	}

	public void setEnableEdit(boolean enable) {
		mEnableEdit = enable;
	}

	public void setInplaceEdit(boolean inplace) {
		mInplaceEdit = inplace;
	}

	public void setInplaceEditDelegate(InplaceEditDelegate delegate) {
		mInplaceEditDelegate = delegate;
	}

	public boolean isModified() {
		return mModified;
	}

	public void setModified(boolean modified) {
		mModified = modified;
	}

	/** No strokes and no added image. */
	public boolean isEmpty() {
		return mStrokes.isEmpty() && mImage == null;
	}

	/** Puts a copy of the bitmap under the strokes (the caller keeps the bitmap). */
	public void addImage(Bitmap bitmap) {
		if (mImage != null)
			mImage.recycle();
		mImage = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		mModified = true;
		invalidate();
	}

	public void undo() {
		if (!mStrokes.isEmpty()) {
			mStrokes.remove(mStrokes.size() - 1);
			mModified = true;
			invalidate();
		}
	}

	/** Removes the strokes and the added image. */
	public void clear() {
		boolean hadContent = !isEmpty();
		clearImage();
		mStrokes.clear();
		mModified |= hadContent;
		invalidate();
	}

	/** Removes the strokes; the added image stays. */
	public void clearStroke() {
		if (!mStrokes.isEmpty()) {
			mStrokes.clear();
			mModified = true;
			invalidate();
		}
	}

	public void dispose() {
		clearImage();
		mStrokes.clear();
	}

	private void clearImage() {
		if (mImage != null) {
			mImage.recycle();
			mImage = null;
		}
	}

	/** The annotation alone, on a transparent bitmap of that size. */
	public Bitmap getAnnotationImageWithSize(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawAnnotation(new Canvas(bitmap), width, height);
		return bitmap;
	}

	/** The bitmap with the annotation drawn over it at its size: itself when mutable, else a copy. */
	public Bitmap mergeAnnotationOnImage(Bitmap bitmap) {
		Bitmap target = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		drawAnnotation(new Canvas(target), target.getWidth(), target.getHeight());
		return target;
	}

	/** Merges the annotation on the image file at its own size into a new file; returns its path. */
	public String mergeAnnotationOnImage(String imagePath, Bitmap.CompressFormat format) {
		return mergeAnnotationOnImage(imagePath, format, 0, 0);
	}

	/**
	 * Merges the annotation on the image file scaled to width x height (its own size when either is
	 * 0) into a new file of that format; returns its path, or null when the image cannot be read.
	 */
	public String mergeAnnotationOnImage(String imagePath, Bitmap.CompressFormat format, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap image = BitmapFactory.decodeFile(imagePath, options);
		if (image == null)
			return null;
		if (width > 0 && height > 0 && (width != image.getWidth() || height != image.getHeight())) {
			Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
			image.recycle();
			image = scaled;
		}
		Bitmap merged = mergeAnnotationOnImage(image);
		try {
			File file = FileUtil.createTempFile(format == Bitmap.CompressFormat.JPEG ? "jpg" : "png");
			BitmapUtil.saveBitmapToFile(merged, file, 100, format);
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			if (merged != image)
				image.recycle();
			merged.recycle();
		}
	}

	private void drawAnnotation(Canvas canvas, int width, int height) {
		if (mImage != null)
			canvas.drawBitmap(mImage, null, new Rect(0, 0, width, height), null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		Matrix matrix = new Matrix();
		matrix.setScale(width, height);
		Path path = new Path();
		for (Stroke stroke : mStrokes) {
			paint.setColor(stroke.color);
			paint.setStrokeWidth(Math.max(1f, stroke.width * width));
			stroke.path.transform(matrix, path);
			canvas.drawPath(path, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() > 0 && getHeight() > 0)
			drawAnnotation(canvas, getWidth(), getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnableEdit || getWidth() == 0 || getHeight() == 0)
			return false;
		float x = event.getX() / getWidth();
		float y = event.getY() / getHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mMoved = false;
			mCurrent = new Stroke(mStrokeColor, Application.convertDpToPixel(mStrokeWidth) / getWidth());
			mCurrent.path.moveTo(x, y);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mCurrent == null)
				return false;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!mMoved && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < slop)
				return true;
			if (!mMoved)
				mStrokes.add(mCurrent);
			mMoved = true;
			mCurrent.path.lineTo(x, y);
			mModified = true;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (mCurrent != null && !mMoved && mInplaceEdit && mInplaceEditDelegate != null)
				mInplaceEditDelegate.onOpenContextMenu();
			mCurrent = null;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mCurrent = null;
			return true;
		}
		return false;
	}
}
