/*
 * Flattens rows of clipboard data into one plain-text string and places it on the system
 * clipboard. Each row is an Object array whose first item is a type code and whose second is the
 * content. Plain text is appended as it is, HTML is reduced to its text, and each appended piece
 * ends with a newline. Rows of any other type, including IMAGE_DATA, are skipped.
 */
package com.obvavia.nativepeers;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.obvavia.Application;

public class Clipboard
{
	public static final int PLAIN_TEXT = 0;
	public static final int HTML_TEXT = 1;
	public static final int IMAGE_DATA = 2;
	
	/**
	 * A null array copies nothing. Otherwise the clipboard is set even when every row was skipped,
	 * and in that case it receives an empty string.
	 */
	protected static void NI_copy(Object[] clipboardData)
	{
		
		StringBuilder data = new StringBuilder();
		
		if (clipboardData != null)
		{
			for(int i =0; i < clipboardData.length; i++)
			{
				Object[] row = (Object[])clipboardData[i];
				if (row == null)
					continue;
				
				// Rows with fewer than three items are skipped, even though only the first two are
				// read.
				if (row.length < 3)
					continue;
				
				int type = (Integer)row[0];				
				
				if (type == PLAIN_TEXT)
				{
					String text = (String)row[1];
					if (text != null)
					{
						data.append(text);
						data.append('\n');
					}
				}
				else if (type == HTML_TEXT)
				{
					String html = (String)row[1];
					if (html != null)
					{
						// Html.fromHtml strips the markup, so only the visible text reaches the
						// clip and the formatting is lost.
						Spanned content = Html.fromHtml(html);
						String text = null;
						if (content != null)
						{
							text = content.toString();
							data.append(text);
							data.append('\n');
						}
					}
					
				}				
			}
			
            // ClipData does not exist before Honeycomb, so older devices use the legacy text
            // clipboard instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
    			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)Application.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
    			android.content.ClipData clip = android.content.ClipData.newPlainText("", data.toString());
    			clipboard.setPrimaryClip(clip);
            }
            else
            {
            	android.text.ClipboardManager clipboard = (android.text.ClipboardManager)Application.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            	clipboard.setText(data.toString());
            }
		}	
	}
}
