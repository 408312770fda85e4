package com.obvavia.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.PassByRef;
import com.obvavia.ReferenceCountedObjectTracker;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.Length;
import com.obvavia.longrange.R;
import com.obvavia.ui.UIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers. Unless a method says otherwise, the source bitmap is left to the caller and
 * results are new bitmaps.
 */
public class BitmapUtil
{
	/** Save an Android bitmap to the specified file, using JPEG or PNG format */
	public static void saveBitmapToFile(Bitmap bmp, File file, int quality, Bitmap.CompressFormat format) throws IOException{
		saveBitmapToFile(bmp, file.getAbsolutePath(), quality, format);
	}
	/** Save an Android bitmap to the specified file, using JPEG or PNG format */
	public static void saveBitmapToFile(Bitmap bmp, String filePath, int quality, Bitmap.CompressFormat format) throws IOException
	{
		// Any other format, for example WEBP, is written as PNG. PNG is lossless and ignores
		// quality.
		if (format != Bitmap.CompressFormat.JPEG && format != Bitmap.CompressFormat.PNG) 
		{
			format = Bitmap.CompressFormat.PNG;
		}
		FileOutputStream stream = new FileOutputStream(filePath);
		try
		{
			bmp.compress(format, quality, stream);
		}
		finally
		{
			// The stream is closed even when compress throws.
			stream.close();
		}
	}
	
	public static Bitmap rotate(Bitmap bitmap, int angle)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix m = new Matrix();
		m.postRotate(angle);
		// The output is the bounding box of the rotated image. A 200x100 bitmap turned 90 degrees
		// gives 100x200. Filtering smooths angles that are not multiples of 90. The source is not
		// recycled.
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
	}
	
	/**
	 * Convert a BitmapDrawable to monochrome.
	 * @param src The source BitmapDrawable.
	 * @param color The color of the target monochrome bitmap, in #ARGB format.
	 * @return The BitmapDrawable instance with monochrome effect, or null if an error occurs.
	 */
	public static BitmapDrawable monochrome(BitmapDrawable src, int color)
	{
		if (src != null)
		{
			Bitmap srcBmp = src.getBitmap();
			if (srcBmp != null)
			{
				Bitmap targetBmp = monochrome(srcBmp, color);
				// The drawable is built without Resources. Its target density is set from the
				// bitmap, so it is drawn at the bitmap's own density. A null src, or a src without
				// a bitmap, is returned unchanged.
				BitmapDrawable newDrawable = new BitmapDrawable(null, targetBmp);
				newDrawable.setTargetDensity(targetBmp.getDensity());
				src = newDrawable;
			}
		}
		return src;
	}
	
	/**
	 * Convert a bitmap to monochrome.
	 * @param bitmap The source Bitmap.
	 * @param color The color of the target monochrome bitmap, in #ARGB format.
	 * @return The bitmap instance with monochrome effect, or null if an error occurs.
	 */
	public static Bitmap monochrome(Bitmap bitmap, int color)
	{
		Bitmap targetBmp = null;
		if (bitmap != null)
		{
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			Bitmap.Config config = bitmap.getConfig();
			// getConfig can return null for some decoded formats. ARGB_8888 is the fallback.
			if (config == null)
			{
				config = Bitmap.Config.ARGB_8888;
			}
			targetBmp = Bitmap.createBitmap(width, height, config);
			for (int h = 0; h < height; h++)
			{
				for (int w = 0; w < width; w++)
				{
					// Each pixel costs one getPixel and one setPixel call. A 100x100 icon takes
					// 10,000 of each.
					int srcColor = bitmap.getPixel(w, h);
					int alpha = Color.alpha(srcColor);
					int resultColor = 0;
					// Fully transparent pixels stay 0. All other pixels take the RGB of color but
					// keep their own alpha, so color's alpha is ignored. Source 0x80123456 with
					// color 0xFFFF0000 gives 0x80FF0000.
					if (alpha != 0)
					{
						resultColor = Color.argb(alpha, Color.red(color), Color.green(color), 
								Color.blue(color));
					}
					targetBmp.setPixel(w, h, resultColor);
				}
			}
		}
		return targetBmp;
	}

	/**
	 * Invert pixels in a Bitmap.
	 * @param bitmap The source Bitmap.
	 * @return The inverted bitmap instance
	 */
	public static Bitmap invert(Bitmap bitmap)
	{
		Bitmap targetBmp = null;
		if (bitmap != null)
		{
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			Bitmap.Config config = bitmap.getConfig();
			if (config == null)
			{
				config = Bitmap.Config.ARGB_8888;
			}
			targetBmp = Bitmap.createBitmap(width, height, config);
			for (int h = 0; h < height; h++)
			{
				for (int w = 0; w < width; w++)
				{
					int srcColor = bitmap.getPixel(w, h);
					// Alpha is kept and each RGB channel is flipped. 0xFF102030 becomes
					// 0xFFEFDFCF.
					int resultColor = Color.argb(Color.alpha(srcColor), 255 - Color.red(srcColor), 
							255 - Color.green(srcColor), 255 - Color.blue(srcColor));
					targetBmp.setPixel(w, h, resultColor);
				}
			}
		}
		return targetBmp;
	}
	
	/**
	 * Convert a Bitmap to BitmapDrawable
	 * @param bitmap The source Bitmap.
	 * @return The BitmapDrawable instance from the bitmap.
	 */
	public static BitmapDrawable getBitmapDrawable(Bitmap bitmap)
	{
		return new BitmapDrawable(Application.getAppContext().getResources(), bitmap);
	}
	
	/**
	 * Convert a bitmap to monochrome using color from an attribute.
	 * @param src The source Bitmap.
	 * @param styleAttr The style attribute holding the color.
	 * @return The monochrome bitmap.
	 */
	public static Bitmap monochromeUsingColorFromAttr(Bitmap src, int styleAttr)
	{
		return BitmapUtil.monochrome(src, AppResourceManager.getIntValueFromAttribute(styleAttr));
	}

	/**
	 * Convert a bitmap to monochrome using color from an attribute. The source bitmap is recycled.
	 * @param src Reference to the source Bitmap, receives the monochrome bitmap.
	 * @param styleAttr The style attribute holding the color.
	 */
	public static void monochromeUsingColorFromAttr(PassByRef<Bitmap> src, int styleAttr)
	{
		Bitmap tempBitmap = src.value;
		src.value = BitmapUtil.monochromeUsingColorFromAttr(src.value, styleAttr);
		// The old bitmap is recycled only after the replacement exists. src.value must not be
		// null.
		tempBitmap.recycle();
	}

	/**
	 * Convert an Image to monochrome using color from an attribute. Handles reference counting for you.
	 * @param src Reference to the source Image, receives the monochrome Image.
	 * @param styleAttr The style attribute holding the color.
	 */
	public static void monochromeUsingColorFromAttr(PassByRef<Image> src, int styleAttr,
			final ReferenceCountedObjectTracker<Bitmap> tracker)
	{
		Image srcImage = src.value;
		if (srcImage != null)
		{
			// The tracker drops the old Image and takes ownership of the new one. A null src.value
			// is left untouched.
			src.value = new Image(BitmapUtil.monochromeUsingColorFromAttr(srcImage.getBitmap(), styleAttr));
			tracker.release(srcImage);
			tracker.add(src.value);
		}
	}

	/** Get the dimensions of an image that has not been decoded **/
	public static Size getImageSize(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the header is read. If decoding fails, outWidth and outHeight are -1, and so is the
		// returned size.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return new Size(opts.outWidth, opts.outHeight);
	}

	public static Bitmap getScaledBitmapWithOriginalAspectRatio(String path, int desiredWidth, int desiredHeight)
	{
		return getScaledBitmapWithOriginalAspectRatio(path, desiredWidth, desiredHeight, true);
	}

	public static Bitmap getScaledBitmapWithOriginalAspectRatio(String path, int desiredWidth, int desiredHeight, boolean showErrorIfOutOfMemory)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();

		//Only get the original size of the image without decoding it.
		//Note that decodeFile returns null in this case, and it does not use up memory
		//when reading the image.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		float origAspectRatio = (float)opts.outWidth / opts.outHeight;

		opts.inJustDecodeBounds = false;
		if (desiredWidth > 0 && desiredHeight > 0)
		{
			float desiredAspectRatio = (float)desiredWidth / desiredHeight;
			if (origAspectRatio > desiredAspectRatio)
			{
				//Scale using the given desiredWidth but fix the height to the original
				//aspect ratio
				opts.inSampleSize = opts.outWidth / desiredWidth;
			}
			else
			{
				//Scale using the given desiredHeight but fix the width to the original
				//aspect ratio
				opts.inSampleSize = opts.outHeight / desiredHeight;
			}
		}

		Bitmap bmp = null;
		try 
		{
			// inMutable only exists from API level 11.
			if (Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB) 
			{
				// Decoded bitmaps are immutable by default; decode as mutable so they can be changed later.
				opts.inMutable = true;
			}
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			bmp = BitmapFactory.decodeFile(path, opts);
		}
		catch (OutOfMemoryError e) 
		{
			// Out of memory yields null, and the message is shown only when requested.
			if (showErrorIfOutOfMemory)
			{
				UIUtil.showMessage(R.string.main_documentlibrary_error_imageoutofmemlimit);
			}
		}
		return bmp;
	}

	/** 
	 * Decode an image file and scale it to the desired size.
	 * @param path The path of the image file.
	 * @param desiredWidth The desired width, or 0 or less to keep the decoded size.
	 * @param desiredHeight The desired height, or 0 or less to keep the decoded size.
	 * @return The scaled bitmap, or null if decoding fails.
	 */
	public static Bitmap getScaledBitmap(String path, int desiredWidth, int desiredHeight)
	{
		Bitmap bmp = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(path, desiredWidth, desiredHeight);
		if (bmp == null)
		{
			return null;
		}

		/** Fix the bitmap aspect ratio to the desired aspect ratio if desired width
		 *  and desired height are specified.
		 */
		if (desiredWidth > 0 && desiredHeight > 0)
		{
			ImageScalingInfo scalingInfo = new ImageScalingInfo(
			new Length(desiredWidth, 0), new Length(desiredHeight, 0));
			// The intermediate decode is recycled after scaling, so scaleBitmap has to return a
			// different bitmap than it was given.
			Bitmap scaledBmp = scalingInfo.scaleBitmap(bmp);
			bmp.recycle();
			bmp = scaledBmp;
		}
		return bmp;
	}

	/**
	 * Read both sourceImagePath and targetImagePath images in tiled format and merge the current tile of
	 * sourceImagePath into the current tile of targetImagePath, then save the result to targetImagePath.
	 * Width and height of each image will be divided by column and row count to compute each tile's size.
	 * Remainder pixels, if any, are added to the tiles of the last column and the last row.
	 *  
	 * @param sourceImagePath
	 * @param targetImagePath
	 * @param format
	 * @param columnCount
	 * @param rowCount
	 * @param currentRow
	 * @param currentColumn
	 */
	public static void mergeImageInTiles(final String sourceImagePath, final String targetImagePath, final Bitmap.CompressFormat format, 
										 final int columnCount, final int rowCount, final int currentRow, final int currentColumn)
	{
		        FileInputStream sourceInputStreamObject = null, targetInputStreamObject = null;
		        BitmapRegionDecoder sourceBitmapRegionDecoder = null, targetBitmapRegionDecoder = null;
		        Bitmap sourceImageTileBitmap = null, targetImageBitmap = null;
		        Bitmap targetImageBitmapFinal = null;
				Size sourceImageSize = getImageSize(sourceImagePath); 
				Size targetImageSize = getImageSize(targetImagePath);
				
				// Zero counts return before any file is opened, which keeps the divisions below
				// from dividing by zero.
				if( (rowCount == 0) || (columnCount == 0)){
					return;
				}
		        
		        try
		        {
		        	//create regional bitmap decoder of source and target bitmap
		            File sourceBitmapFileObject = new File(sourceImagePath);
		            sourceInputStreamObject = new FileInputStream(sourceBitmapFileObject);
		            sourceBitmapRegionDecoder = BitmapRegionDecoder.newInstance(sourceInputStreamObject, false);
		            
		            File targetBitmapFileObject = new File(targetImagePath);
		            targetInputStreamObject = new FileInputStream(targetBitmapFileObject);
		            targetBitmapRegionDecoder = BitmapRegionDecoder.newInstance(targetInputStreamObject, false);
		            
		            //Compute width and height of one tile from the source and target image
		            int sourceImageTileWidth = sourceImageSize.getWidth() / columnCount;
		            int sourceImageTileHeight = sourceImageSize.getHeight() / rowCount;
		            
		            int targetImageTileWidth = targetImageSize.getWidth() / columnCount;
		            int targetImageTileHeight = targetImageSize.getHeight() / rowCount;
		            
		            //compute starting point of source and target image
		            int sourceImageRegionStartX = sourceImageTileWidth * currentColumn;
		            int sourceImageRegionStartY = sourceImageTileHeight * currentRow;
		            int targetImageRegionStartX = targetImageTileWidth * currentColumn;
		            int targetImageRegionStartY = targetImageTileHeight * currentRow;
		            
		            //if this is the last column of the target image, add missing remaining pixels to tile width of last column
		            if(currentColumn == columnCount - 1){
		            	sourceImageTileWidth += sourceImageSize.getWidth() % columnCount;
		            	targetImageTileWidth += targetImageSize.getWidth() % columnCount;
		            }

		          //if this is the last row of the target image,  add missing remaining pixels to tile height of last row
		            if(currentRow == rowCount - 1){
		            	sourceImageTileHeight += sourceImageSize.getHeight() % rowCount;
		            	targetImageTileHeight += targetImageSize.getHeight() % rowCount;
		            }
		            
		            //create mutable bitmap to decode
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            if (Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB) 
					{
						options.inMutable = true;
					}
					sourceImageTileBitmap = sourceBitmapRegionDecoder.decodeRegion(
								new Rect(sourceImageRegionStartX, 
											sourceImageRegionStartY, 
											sourceImageRegionStartX + sourceImageTileWidth, 
											sourceImageRegionStartY +  sourceImageTileHeight),
								options);    
					// The whole target is decoded, as the file is rewritten whole.
					targetImageBitmap = targetBitmapRegionDecoder.decodeRegion(
								new Rect(0, 0, targetImageSize.getWidth(), targetImageSize.getHeight()),
								options);   
					if ((sourceImageTileBitmap != null) && (targetImageBitmap != null)){
						//create a mutable bitmap based on target image
						if (!targetImageBitmap.isMutable()){
							targetImageBitmapFinal = targetImageBitmap.copy(Bitmap.Config.ARGB_8888, true);
							targetImageBitmap.recycle();
							targetImageBitmap = null;
						}
						else {
							targetImageBitmapFinal = targetImageBitmap; 
						}
						//render source image tiles on the mutable bitmap
						Canvas c = new Canvas(targetImageBitmapFinal);
							// The whole source tile is stretched into the target tile's rectangle,
							// so tiles of different sizes are scaled to fit.
							c.drawBitmap(sourceImageTileBitmap, null, 
											new RectF(targetImageRegionStartX, targetImageRegionStartY, 
											targetImageRegionStartX + targetImageTileWidth, 
											targetImageRegionStartY + targetImageTileHeight), 
										null);
					}
					else {
						// If either failed to decode, the target is saved unchanged. A null
						// target makes the save throw, and the catch below absorbs that.
						targetImageBitmapFinal = targetImageBitmap;
					}
		            // The file is rewritten whole, with this tile merged, at quality 100.
		            saveBitmapToFile(targetImageBitmapFinal, targetBitmapFileObject, 100, format);
		        }
		        catch (Exception exception){
					
				}
		        finally
		        {
		                // Streams are closed and every decoder and bitmap still held is recycled.
		                // Errors raised while doing this are ignored.
		                try
		                {
					        if (null != sourceInputStreamObject)
					        {
					                sourceInputStreamObject.close();
					        }

					        if (null != targetInputStreamObject)
					        {
					                targetInputStreamObject.close();
					        }	

					        if (null != sourceBitmapRegionDecoder)
					        {
					                sourceBitmapRegionDecoder.recycle();
					        }

					        if (null != targetBitmapRegionDecoder)
					        {
					                targetBitmapRegionDecoder.recycle();
					        }

					        if (null != sourceImageTileBitmap)
					        {
					                sourceImageTileBitmap.recycle();
					                sourceImageTileBitmap = null;
					        }
					        
					        if (null != targetImageBitmap)
					        {
					                targetImageBitmap.recycle();
					                targetImageBitmap = null;
					        }
					        
					        if (null != targetImageBitmapFinal)
					        {
					        	targetImageBitmapFinal.recycle();
					        	targetImageBitmapFinal = null;
					        }	
		                }
		                catch (Exception exception)
		                {

		                }	               
		        }			
	}
}
