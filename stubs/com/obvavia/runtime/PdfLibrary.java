/*
 * Part of the runtime stand-in: the native PDF library behind drawing.PdfGenerator's natives,
 * which is not rebuilt. Its work is done with PDFBox: documents and pages are kept by handle in
 * NativeRuntime's table, page sizes are in PDF points (one point per pixel of the drawn images).
 */
package com.obvavia.runtime;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PdfLibrary {

	private static final float MM = 72f / 25.4f;
	// Indexed by PdfGenerator's paper codes: LETTER, LEGAL, A3, A4, A5, B4, B5 (portrait).
	private static final PDRectangle[] PAPER = {
		PDRectangle.LETTER, PDRectangle.LEGAL, PDRectangle.A3, PDRectangle.A4, PDRectangle.A5,
		new PDRectangle(250 * MM, 353 * MM), new PDRectangle(176 * MM, 250 * MM)
	};

	private PdfLibrary() {
	}

	public static long newDoc() {
		return NativeRuntime.create(new PDDocument());
	}

	/** Pages a document can take; past it addPage fails with 0, as the library does out of memory. Tests lower it. */
	public static int sMaxPages = Integer.MAX_VALUE;

	public static long addPage(long doc) {
		if (pages(doc).size() >= sMaxPages)
			return 0;
		PDPage page = new PDPage(PDRectangle.A4);
		document(doc).addPage(page);
		long handle = NativeRuntime.create(page);
		pages(doc).add(handle);
		return handle;
	}

	public static void setPageSize(long page, int paperCode, boolean landscape) {
		PDRectangle size = PAPER[paperCode];
		page(page).setMediaBox(landscape ? new PDRectangle(size.getHeight(), size.getWidth()) : size);
	}

	public static int getPageW(long page) {
		return Math.round(page(page).getMediaBox().getWidth());
	}

	public static int getPageH(long page) {
		return Math.round(page(page).getMediaBox().getHeight());
	}

	/** Draws the JPEG at its pixel size with its top left corner at (x, y) from the page's top left. */
	public static void drawJpegImage(long doc, long page, String jpegPath, int x, int y) {
		PDPage pdPage = page(page);
		try {
			PDImageXObject image = PDImageXObject.createFromFile(jpegPath, document(doc));
			try (PDPageContentStream stream = new PDPageContentStream(document(doc), pdPage,
					PDPageContentStream.AppendMode.APPEND, true)) {
				float bottom = pdPage.getMediaBox().getHeight() - y - image.getHeight();
				stream.drawImage(image, x, bottom, image.getWidth(), image.getHeight());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void save(long doc, String path) {
		try {
			document(doc).save(new File(path));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		NativeRuntime.event(doc, "save", path);
	}

	public static void deleteDoc(long doc) {
		try {
			document(doc).close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (long page : pages(doc))
			NativeRuntime.release(page);
		NativeRuntime.release(doc);
	}

	private static PDDocument document(long handle) {
		return (PDDocument)NativeRuntime.object(handle);
	}

	private static PDPage page(long handle) {
		return (PDPage)NativeRuntime.object(handle);
	}

	@SuppressWarnings("unchecked")
	private static List<Long> pages(long doc) {
		return (List<Long>)NativeRuntime.model(doc).computeIfAbsent("pages", k -> new ArrayList<Long>());
	}
}
