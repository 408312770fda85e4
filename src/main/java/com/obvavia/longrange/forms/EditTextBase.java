package com.obvavia.longrange.forms;

import android.content.Context;
import android.text.method.KeyListener;
import android.widget.EditText;

import com.obvavia.longrange.Font;

/** The edit box of the elements that take typed text. */
public class EditTextBase extends EditText {
	private KeyListener mKeyListener;

	public EditTextBase(Context context) {
		super(context);
	}

	/** A box that is not editable keeps its text (code may still set it) but takes no typing. */
	public void setEditable(boolean editable) {
		if (!editable && getKeyListener() != null) {
			mKeyListener = getKeyListener();
			setKeyListener(null);
		} else if (editable && getKeyListener() == null && mKeyListener != null) {
			setKeyListener(mKeyListener);
		}
	}

	public void setTextFont(Font font) {
		font.applyTo(this);
	}
}
