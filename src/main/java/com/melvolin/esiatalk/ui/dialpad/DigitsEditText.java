package com.melvolin.esiatalk.ui.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * The dialer's number field. In digit mode it takes input from the dial pad only and the soft
 * keyboard stays hidden; in text mode the keyboard opens with a Go action.
 */
public class DigitsEditText extends EditText {

	public DigitsEditText(Context context) {
		super(context);
	}

	public DigitsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DigitsEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * isDigit switches between dial pad input and keyboard input; the text keeps its laid-out
	 * size either way.
	 */
	public void setIsDigit(boolean isDigit, boolean autofit) {
		setShowSoftInputOnFocus(!isDigit);
		setImeOptions(EditorInfo.IME_ACTION_GO);
	}
}
