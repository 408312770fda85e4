/*
 * Shows HTML in a WebView whose width is that of an A4 page, placed in a vertical ScrollView
 * inside a HorizontalScrollView so the page can be scrolled both ways. Content comes in through
 * setHtml or setText, and a registered listener is told each time the WebView reports a finished
 * page.
 */
package com.obvavia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obvavia.Disposable;
import com.obvavia.drawing.PdfGenerator;
import com.obvavia.drawing.Size;

@SuppressLint("ViewConstructor")
public class PrinterView extends LinearLayout implements Disposable
{
    public interface OnLoadFinishedListener
    {
        void onLoadFinished(PrinterView printer);
    }
    
    private WebView   mWebView;
    private String    mWebViewData;
    private OnLoadFinishedListener mListener;
    
	public PrinterView(Context context, int orientation)
	{
		super(context);
		mWebView = new WebView(context);
		// setInitialScale takes a percentage, so the page starts unzoomed.
		mWebView.setInitialScale(100);
		
		final class PrinterWebViewCompleted extends WebViewClient 
		{
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The listener is read when the page finishes loading, so it must be set before
                // setHtml or setText for the first load to be reported.
                if (mListener != null)
                    mListener.onLoadFinished(PrinterView.this);
            }
		}
		
		mWebView.setWebViewClient(new PrinterWebViewCompleted());
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        
        setOrientation(VERTICAL);
        
        ScrollView s = new ScrollView(context);
        HorizontalScrollView hs = new HorizontalScrollView(context);
        Size print = PdfGenerator.getPageSize(PdfGenerator.PAPER_SIZE_A4);
        // In landscape the A4 height becomes the WebView's width, swapping the page's sides.
        int w = orientation == Configuration.ORIENTATION_LANDSCAPE ? print.getHeight() : print.getWidth();
        s.addView(mWebView, new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        hs.addView(s);
        addView(hs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void dispose()
	{
		// After destroy the WebView cannot load anything, so this view must not be used again.
		mWebView.destroy();
	}
	
	/**
	 * Draws this layout with its scroll containers, so the WebView's content shows at their scroll
	 * offsets.
	 */
	@Override
	public void draw(Canvas canvas)
	{
	    super.draw(canvas);
	}
	
	public void setImage(Bitmap img)
	{
	}	
	
	public void setHtml(String html)
	{
        mWebViewData = html;
        // With a null base URL, relative links in the markup have no base to resolve against.
        mWebView.loadDataWithBaseURL(null, mWebViewData, "text/html", "utf-8", null);
	}
	
	public void setText(String text)
	{
        // The text goes into the body as given, so any markup inside it is rendered as HTML.
        mWebViewData = "<html><body>" + text + "</body></html>";
        mWebView.loadDataWithBaseURL(null, mWebViewData, "text/html", "utf-8", null);
	}
	
	public void setOnLoadFinished(OnLoadFinishedListener listener)
	{
	    mListener = listener;
	}
}
