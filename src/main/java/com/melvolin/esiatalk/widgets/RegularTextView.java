/*
 * TextView that, at runtime, reports and applies the typeface from Utils.GetTFProRegular and
 * discards any typeface passed to setTypeface. In the layout editor it keeps TextView's own
 * handling.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvolin.esiatalk.utils.Utils;

public class RegularTextView extends TextView {

	public RegularTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RegularTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RegularTextView(Context context) {
		super(context);
	}

	@Override
	public Typeface getTypeface() {
		// isInEditMode is true in the layout preview, where the helper is bypassed.
		if(isInEditMode()) {
			return super.getTypeface();
    	} else {
    		return Utils.GetTFProRegular();
    	}
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		if(isInEditMode())
			super.setTypeface(tf);
    	else
    		super.setTypeface(Utils.GetTFProRegular());
	}

}
