/*
 * TextView that, at runtime, reports and applies the typeface from Utils.GetTFSemiBold and
 * discards any typeface passed to setTypeface. In the layout editor it falls back to TextView's
 * own behavior.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvolin.esiatalk.utils.Utils;

public class SemiboldTextView extends TextView {

	public SemiboldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SemiboldTextView(Context context) {
		super(context);
	}
	
	@Override
	public Typeface getTypeface() {
		if(isInEditMode())
			return super.getTypeface();
    	else
    		return Utils.GetTFSemiBold();
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		// In the layout preview the given typeface is kept.
		if(isInEditMode())
			super.setTypeface(tf);
    	else
    		super.setTypeface(Utils.GetTFSemiBold());
	}

}
