package com.obvavia.drawing;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.obvavia.StringUtil;
import com.obvavia.io.FileUtil;
import com.obvavia.runtime.PdfLibrary;

import java.io.File;

/**
 * A JNI wrapper around a native library providing PDF generation functionality.
 */
public class PdfGenerator
{
	/**
	 * These codes are passed unchanged to the native setPageSize.
	 */
	public static final int PAPER_SIZE_LETTER = 0;
	public static final int PAPER_SIZE_LEGAL = 1;
	public static final int PAPER_SIZE_A3 = 2;
	public static final int PAPER_SIZE_A4 = 3;
	public static final int PAPER_SIZE_A5 = 4;
	public static final int PAPER_SIZE_B4 = 5;
	public static final int PAPER_SIZE_B5 = 6;

	/**
	 * Returns the size needed for the page in pixels.
	 * @param pageSize The page size type.
	 * @return The page size needed for the page in pixels.
	 */
	public static Size getPageSize(int pageSize)
	{
		int pageWidth = 0;
		int pageHeight = 0;
		// The size is read from a native document and page created for this call, in portrait, and
		// the document is freed after. If either one cannot be created, the result is 0x0.
		long pdfDocPtr = newDoc();
		if (pdfDocPtr!=0)
		{
			long pagePtr = addPage(pdfDocPtr);
			if (pagePtr!=0)
			{
				setPageSize(pagePtr, pageSize, false);
				pageWidth = getPageW(pagePtr);
				pageHeight = getPageH(pagePtr);
			}
			deleteDoc(pdfDocPtr);
		}
		return new Size(pageWidth, pageHeight);
	}

	public static void renderViewToPdf(String targetPdfPath, View view, final int pageSize,
			final int pageOrientation)
	{
		if (view == null || StringUtil.isNullOrEmpty(targetPdfPath, true))
		{
			// View to render is empty or no document, pointless to create PDF.
			return;
		}
		int viewHeight = view.getHeight();
		if (view instanceof WebView)
		{
			// The view height from the view instance is not the real height of the
			// content, so use this height calculated using content height from WebView
			// if applicable.
			WebView webview = (WebView)view;
			// The content height is scaled by the current zoom so that it matches the drawn
			// pixels.
			viewHeight = Math.round(webview.getContentHeight() * webview.getScale());
		}
		long pdfDocPtr = PdfGenerator.newDoc();
		if (pdfDocPtr==0)
		{
			// Unable to create PDF document.
			return;	
		}
		// A view with no height produces no pages, but the empty document is still saved.
		boolean willOverflow = (viewHeight <= 0);
		int currentHeight = 0;
		int pageCount = 0;
		while (!willOverflow)
		{	
			long pagePtr = PdfGenerator.addPage(pdfDocPtr);
			if (pagePtr!=0)
			{
				PdfGenerator.setPageSize(pagePtr, pageSize,
						(pageOrientation==Configuration.ORIENTATION_LANDSCAPE));
				int width = PdfGenerator.getPageW(pagePtr);
				int height = PdfGenerator.getPageH(pagePtr);

				Bitmap bmp = null;
				File file = null;
				try	
				{
					// RGB_565 has no alpha, and the white fill keeps the empty areas from being
					// black.
					bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(bmp);
					canvas.drawColor(Color.WHITE);
					// Page n shifts the canvas up by n page heights. With 1000-pixel pages, page 2
					// shows view rows 2000 to 2999.
					canvas.translate(0, -(height * pageCount));
					view.draw(canvas);
					// The native side draws from a file path, so each page is written to a
					// temporary JPEG and deleted afterwards.
					file = FileUtil.createTempFile("jpg");
					BitmapUtil.saveBitmapToFile(bmp, file, 100, Bitmap.CompressFormat.JPEG);
					PdfGenerator.drawJpegImage(pdfDocPtr, pagePtr, file.getAbsolutePath(), 0, 0);
					file.delete();
					bmp.recycle();									
					bmp = null;
				}
				catch (Exception ex)
				{
					// Unable to create the bitmap instance, stop processing for this view.
					if (file != null)
						file.delete();
					break;
				}

				currentHeight += height;
				pageCount++;
				// Pages are added until they cover the view. A 2500-pixel view on 1000-pixel pages
				// gives 3 pages.
				willOverflow = (currentHeight>=viewHeight);
			}
			else
			{
				// Unable to add the page, stop processing for this view.
				break;
			}
		}
		PdfGenerator.save(pdfDocPtr, targetPdfPath);
		// The native document is freed after saving, and pdfDocPtr must not be used after this.
		PdfGenerator.deleteDoc(pdfDocPtr);
	}

	private static long newDoc() { return PdfLibrary.newDoc(); }
	private static void setPageSize(long pageRef, int pageSize, boolean isLandscape) { PdfLibrary.setPageSize(pageRef, pageSize, isLandscape); }
	private static long addPage(long docRef) { return PdfLibrary.addPage(docRef); }
	private static int getPageW(long pageRef) { return PdfLibrary.getPageW(pageRef); }
	private static int getPageH(long pageRef) { return PdfLibrary.getPageH(pageRef); }
	private static void drawJpegImage(long docRef, long pageRef, String jpegFilePath, int posX, int posY) { PdfLibrary.drawJpegImage(docRef, pageRef, jpegFilePath, posX, posY); }
	private static void save(long docRef, String targetFilePath) { PdfLibrary.save(docRef, targetFilePath); }
	private static void deleteDoc(long docRef) { PdfLibrary.deleteDoc(docRef); }
}
