package com.obvavia.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.ReferenceCountedObject;
import com.obvavia.ReferenceCountedObjectContainer;

/**
 * Hands out tinted image resources that are reference counted. There is one container per style
 * attribute, and it is keyed by resource id.
 */
public class AppImageResourceManager
{
	/**
	 * Return the reference to the image resource of the specified resId.
	 * The image is filtered with the color from the specified style attribute.<br>
	 * Remember to call ImageUtil.releaseImage(Image) to release the reference to the image.
	 * 
	 * @param resId The resource ID of the image.
	 * @param styleAttr The style attribute holding the color used to change the color of the image.
	 * @return The Bitmap of the image resource. null if it fails. Do not dispose this bitmap directly,
	 * and ImageUtil.releaseImage(Image) must be called instead.
	 */
	public static Bitmap getBitmap(int resId, int styleAttr)
	{
		// Each non-null result holds a reference, which must be released through
		// ImageUtil.releaseImage.
		Image image = getCountedObject(resId, styleAttr);
		return (image != null) ? image.getBitmap() : null;
	}

	/**
	 * Return the reference to the Drawable instance for the image resource of the specified resId.
	 * The image is filtered with the color from the specified style attribute.<br>
	 * Remember to call ImageUtil.releaseImage(Image) to release the reference to the image.
	 * 
	 * @param resId The resource ID of the image.
	 * @param styleAttr The style attribute holding the color used to change the color of the image.
	 * @return The Drawable instance of the image resource. null if it fails. Do not change this drawable directly,
	 * and ImageUtil.releaseImage(Image) must be called instead.
	 */
	public static Drawable getDrawable(int resId, int styleAttr)
	{
		Image image = getCountedObject(resId, styleAttr);
		return (image != null) ? image.getDrawable() : null;
	}
	
	/**
	 * Return the reference to the Drawable instance for the image resource of the specified resId.
	 * If a Size instance is specified, it will be used to receive the size of the image resource.
	 * The image is filtered with the color from the specified style attribute.<br>
	 * Remember to call ImageUtil.releaseImage(Image) to release the reference to the image.
	 * 
	 * @param resId The resource ID of the image.
	 * @param styleAttr The style attribute holding the color used to change the color of the image.
	 * @param pReceiveSize The Size instance to be used to receive the size of the image. Can be null if no size is needed.
	 * @return The Drawable instance of the image resource. null if it fails. Do not change this drawable directly,
	 * and ImageUtil.releaseImage(Image) must be called instead.
	 */
	public static Drawable getDrawable(int resId, int styleAttr, Size pReceiveSize)
	{
		Drawable draw = null;
		Image image = getCountedObject(resId, styleAttr);
		if (image != null)
		{
			Bitmap bmp = image.getBitmap();
			if (pReceiveSize != null)
			{
				// Receives the bitmap's pixel size, after any tinting, not a density-scaled size.
				pReceiveSize.setWidth(bmp.getWidth());
				pReceiveSize.setHeight(bmp.getHeight());
			}
			draw = image.getDrawable();
		}
		return draw;
	}
	
	/**
	 * Return a reference counted instance of the image resource of the specified resId.
	 * The image is filtered with the color from the specified style attribute.<br>
	 * Remember to call ImageUtil.releaseImage(Image) to release the reference to the image.
	 * 
	 * @param resId The resource ID of the image.
	 * @param styleAttr The style attribute holding the color used to change the color of the image.
	 * @return The Image instance of the image resource. null if it fails. Do not dispose or
	 * change the bitmap in it directly, and ImageUtil.releaseImage(Image) must be called instead.
	 */
	private static Image getCountedObject(int resId, int styleAttr)
	{
		// Style attribute 0 selects the untinted images.
		ReferenceCountedObjectContainer<Integer, Bitmap> container = mIconContainers.get(styleAttr);
		if (container == null)
		{
			// The factory reads the tint colour once, when it is built for this styleAttr.
			container = new ReferenceCountedObjectContainer<Integer, Bitmap>(
					new ImageResourceFactory(styleAttr));
			mIconContainers.put(styleAttr, container);
		}

		// Returns the counted Image already held for resId, or one made by the factory. The cast
		// holds because ImageResourceFactory only produces Image instances.
		return (Image)container.get(resId, null);
	}
	
	/** Based on the color saved in the style attribute, creates image resources tinted with
	 * that color. */
	private static class ImageResourceFactory implements ReferenceCountedObjectContainer.Factory<Bitmap>
	{
		/**
		 * Create a factory for a particular style attribute.
		 * @param styleAttr the style attribute to read the color from; 0 for no tinting.
		 */
		public ImageResourceFactory(int styleAttr) 
		{
			mStyleAttr = styleAttr;
			// The colour is read once per factory, so the tint reflects the theme at the time the
			// factory was built.
			mColor = (styleAttr != 0) ? AppResourceManager.getIntValueFromAttribute(styleAttr) : 0;
		}
		
		/**
		 * Override create a specific type bitmap reference base on currently style attribute color.
		 */
		@Override
		public ReferenceCountedObject<Bitmap> createReferenceCountedObject(Object key) 
		{
			// The key is the resource id, boxed as an Integer. decodeResource gives null for
			// resources that are not bitmaps, and this method then returns null.
			Bitmap bitmap = BitmapFactory.decodeResource(Application.getAppContext().getResources(), 
					(int)key);

			if (mStyleAttr != 0 && bitmap != null) {
				Bitmap newBitmap = BitmapUtil.monochrome(bitmap, mColor);
				// The untinted decode is recycled as soon as the tinted copy exists, so each entry
				// holds only one bitmap.
				bitmap.recycle();
				bitmap = newBitmap;
			}
			return (bitmap != null) ? new Image(bitmap) : null;
		}

		private final int mStyleAttr;
		private final int mColor;
	}
	
	private static final SparseArray<ReferenceCountedObjectContainer<Integer, Bitmap>> mIconContainers = 
		new SparseArray<ReferenceCountedObjectContainer<Integer, Bitmap>>();
}
