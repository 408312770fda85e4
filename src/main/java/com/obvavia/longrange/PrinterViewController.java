/*
 * Shows a dialog with a paper-size spinner above a PrinterView preview of the given view. When
 * that view is a WebView, its page HTML is fetched asynchronously and fed to the preview once it
 * arrives. On Print, onAction renders the view to a PDF under a timestamped logical path and
 * offers it to other apps through an ACTION_VIEW chooser. Every action then closes the dialog.
 */
package com.obvavia.longrange;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obvavia.Application;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.PdfGenerator;
import com.obvavia.ui.PrinterView;
import com.obvavia.ui.Toolbar;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;

/**
 * Prints a view: a dialog previews it (a web view's page through PrinterView) with a choice of
 * paper size; Print renders the view to a PDF in the page orientation and hands it to the user.
 */
public class PrinterViewController extends DialogViewController {

	private static final int ACTION_CANCEL = 1;
	private static final int ACTION_PRINT = 2;
	private final View mView;
	private final int mOrientation;
	/**
	 * Set only in onGetContentView, which onAction relies on having run before any toolbar action.
	 */
	private Spinner mPaperSize;

	private PrinterViewController(View view, int orientation) {
		mView = view;
		mOrientation = orientation;
	}

	/** Shows the print dialog for the view; orientation is a Configuration.ORIENTATION_ value. */
	public static void printView(View view, int orientation) {
		new PrinterViewController(view, orientation).showViewControllerAsDialog();
	}

	/** Renders the view to a new PDF in the application folder ("print/") and returns its logical path. */
	private static String print(View view, int paperSize, int orientation) {
		// A millisecond timestamp gives each print its own file name under print/.
		String logicalPath = "print/page-" + System.currentTimeMillis() + ".pdf";
		File file = new File(ApplicationFileSystem.getAbsolutePathFromLogicalPath(logicalPath));
		// Creates the print folder on first use; when it already exists, nothing changes.
		file.getParentFile().mkdirs();
		PdfGenerator.renderViewToPdf(file.getPath(), view, paperSize, orientation);
		Application.trace("print: " + file.getPath());
		return logicalPath;
	}

	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems() {
		return new Toolbar.ButtonItem[] {
			new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT),
			new Toolbar.ButtonItem(ACTION_PRINT, R.string.main_print_cmd_print, 0, HorizontalAlignment.RIGHT)
		};
	}

	@Override
	protected View onGetContentView(LayoutInflater inflater) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mPaperSize = new Spinner(inflater.getContext());
		mPaperSize.setAdapter(ArrayAdapter.createFromResource(inflater.getContext(), R.array.main_print_paper_sizes,
				android.R.layout.simple_spinner_dropdown_item));
		// The spinner position doubles as the paper size, so the order of main_print_paper_sizes
		// must match PdfGenerator's PAPER_SIZE_ values.
		mPaperSize.setSelection(PdfGenerator.PAPER_SIZE_A4);
		layout.addView(mPaperSize);
		final PrinterView preview = new PrinterView(inflater.getContext(), mOrientation);
		layout.addView(preview);
		if (mView instanceof WebView) {
			((WebView)mView).evaluateJavascript("document.documentElement.outerHTML", value -> {
				try {
					// evaluateJavascript returns the result JSON-encoded. Wrapping it in brackets
					// makes a one-element array, so getString(0) yields the unquoted, unescaped
					// HTML; for example "\"<html>\"" becomes <html>.
					preview.setHtml(new JSONArray("[" + value + "]").getString(0));
				} catch (JSONException e) {
					Application.trace(e.getMessage());
				}
			});
		}
		return layout;
	}

	@Override
	protected void onAction(int key) {
		if (key == ACTION_PRINT) {
			// The view is rendered as it is now, not from the preview.
			String logicalPath = print(mView, mPaperSize.getSelectedItemPosition(), mOrientation);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(AppFilesContentProvider.getFileUrl(logicalPath)), "application/pdf");
			// Lets the app chosen in the chooser read the content URI of the new PDF.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Application.launchActivity(Intent.createChooser(intent, ""));
		}
		// Runs for both Cancel and Print, so the dialog always closes after an action.
		popViewController();
	}

	@Override
	protected int onGetTitleResId() {
		return R.string.main_print_title;
	}
}
