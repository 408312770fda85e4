/*
 * Checks that a view is printed to PDF as pages of the chosen paper size and orientation, the page
 * count following the view's height. A plain 400 px wide view filled with one colour is rendered
 * to a temp file, and PDFBox reads back the page count and the first page's media box. One test
 * limits the PDF library to a single page and runs the render on its own thread, so a render that
 * never finishes fails the assertion instead of stopping the suite.
 */
package com.obvavia.drawing;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.obvavia.runtime.PdfLibrary;
import com.obvavia.ui.Activity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** PDFs rendered from a view: one page per page height of the view, read back with PDFBox. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfGeneratorTest {

	@Before
	public void start() {
		Robolectric.buildActivity(Activity.class).setup();
	}

	private static View tallView(int height) {
		Context context = RuntimeEnvironment.getApplication();
		// onDraw fills the whole view with one colour, so every page has content to draw.
		View view = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				canvas.drawColor(Color.rgb(30, 90, 200));
			}
		};
		// Laying the view out directly sets its size without attaching it to a window.
		view.layout(0, 0, 400, height);
		return view;
	}

	/** Renders the view and returns {pages, width, height} of the PDF's first page (0 sizes without pages). */
	private static int[] render(int height, int paper, int orientation) throws Exception {
		File pdf = File.createTempFile("print", ".pdf");
		PdfGenerator.renderViewToPdf(pdf.getPath(), tallView(height), paper, orientation);
		// try-with-resources closes the document so the temp file is not held open.
		try (PDDocument document = Loader.loadPDF(pdf)) {
			if (document.getNumberOfPages() == 0)
				return new int[] {0, 0, 0};
			PDPage page = document.getPage(0);
			return new int[] {document.getNumberOfPages(), Math.round(page.getMediaBox().getWidth()),
					Math.round(page.getMediaBox().getHeight())};
		}
	}

	@Test
	public void pagesCoverTheViewInThePaperSizeAndOrientation() throws Exception {
		// A4 portrait is 842 points high: 2000/842 is about 2.4, so 3 pages; in landscape the
		// height is 595, 2000/595 is about 3.4, so 4 pages.
		assertEquals("[3, 595, 842]", java.util.Arrays.toString(render(2000, PdfGenerator.PAPER_SIZE_A4, Configuration.ORIENTATION_PORTRAIT)));
		assertEquals("[4, 842, 595]", java.util.Arrays.toString(render(2000, PdfGenerator.PAPER_SIZE_A4, Configuration.ORIENTATION_LANDSCAPE)));
		// On Letter a 792 px view fits exactly on one page; on Legal 1009 px is one more than the
		// 1008 page height and spills onto a second.
		assertEquals("[1, 612, 792]", java.util.Arrays.toString(render(792, PdfGenerator.PAPER_SIZE_LETTER, Configuration.ORIENTATION_PORTRAIT)));
		assertEquals("[2, 612, 1008]", java.util.Arrays.toString(render(1009, PdfGenerator.PAPER_SIZE_LEGAL, Configuration.ORIENTATION_PORTRAIT)));
		// A view of height 0 produces a PDF with no pages.
		assertEquals("[0, 0, 0]", java.util.Arrays.toString(render(0, PdfGenerator.PAPER_SIZE_A4, Configuration.ORIENTATION_PORTRAIT)));
	}

	@Test
	public void aPageTheLibraryCannotAddEndsTheDocument() throws Exception {
		// The library accepts only one page, so the render stops after the first.
		PdfLibrary.sMaxPages = 1;
		String[] pages = new String[1];
		Thread thread = new Thread(() -> {
			try {
				pages[0] = java.util.Arrays.toString(render(2000, PdfGenerator.PAPER_SIZE_A4, Configuration.ORIENTATION_PORTRAIT));
			} catch (Exception e) {
				pages[0] = e.toString();
			}
		});
		thread.start();
		// Waits at most 60 seconds; if the render has not finished by then, pages[0] is still null
		// and the assert below fails.
		thread.join(60000);
		PdfLibrary.sMaxPages = Integer.MAX_VALUE; // lets a render still adding pages end
		assertEquals("[1, 595, 842]", pages[0]);
	}

	@Test
	public void pageSizesOfThePaperCodes() {
		// Paper codes map to point sizes: A3 842 wide, A5 595 high, B4 709 wide, B5 499 wide.
		assertEquals(842, PdfGenerator.getPageSize(PdfGenerator.PAPER_SIZE_A3).getWidth());
		assertEquals(595, PdfGenerator.getPageSize(PdfGenerator.PAPER_SIZE_A5).getHeight());
		assertEquals(709, PdfGenerator.getPageSize(PdfGenerator.PAPER_SIZE_B4).getWidth());
		assertEquals(499, PdfGenerator.getPageSize(PdfGenerator.PAPER_SIZE_B5).getWidth());
	}
}
