package com.obvavia.longrange;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A text font of the app definition: family name, size in points and style. The runtime hands it over
 * as a buffer holding its UTF-8 JSON text: {"name": "serif", "size": 14, "bold": true, "italic": false}.
 */
public class Font {
	private final String mName;
	private final float mSize;
	private final int mStyle;

	private Font(String name, float size, int style) {
		mName = name;
		mSize = size;
		mStyle = style;
	}

	/** The font in the buffer, or null when it holds none. */
	public static Font fromByteBuffer(ByteBuffer buffer) {
		if (buffer == null || !buffer.hasRemaining())
			return null;
		ByteBuffer copy = buffer.duplicate();
		byte[] bytes = new byte[copy.remaining()];
		copy.get(bytes);
		try {
			JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			int style = (json.optBoolean("bold") ? Typeface.BOLD : 0) | (json.optBoolean("italic") ? Typeface.ITALIC : 0);
			return new Font(json.optString("name", null), (float)json.optDouble("size", 0), style);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Sets the view's typeface, and its size when the font has one. */
	public void applyTo(TextView view) {
		view.setTypeface(Typeface.create(mName, mStyle));
		if (mSize > 0)
			view.setTextSize(TypedValue.COMPLEX_UNIT_PT, mSize);
	}
}
