/*
 * Button subclass that only passes each of the three standard view constructors through to Button,
 * adding no behavior.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class RegularButton extends Button {

	public RegularButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RegularButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RegularButton(Context context) {
		super(context);
	}

}
