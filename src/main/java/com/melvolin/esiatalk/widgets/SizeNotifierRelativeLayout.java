/*
 * Passes each size change on to the public delegate field after the normal handling; with no
 * delegate set it behaves as a plain RelativeLayout.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its delegate when its size changes, e.g. when the soft keyboard
 * resizes the window.
 */
public class SizeNotifierRelativeLayout extends RelativeLayout {

	public interface SizeNotifierRelativeLayoutDelegate {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	public SizeNotifierRelativeLayoutDelegate delegate;

	public SizeNotifierRelativeLayout(Context context) {
		super(context);
	}

	public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeNotifierRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Super runs first, so the layout's own state is updated before the delegate reacts.
		super.onSizeChanged(w, h, oldw, oldh);
		if (delegate != null) {
			delegate.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
