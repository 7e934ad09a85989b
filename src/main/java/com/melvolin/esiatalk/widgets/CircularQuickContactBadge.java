/*
 * Clips the badge's drawing to the largest circle centred in the view, then runs the normal
 * drawing inside it.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

/**
 * A quick contact badge whose picture is clipped to a circle.
 */
public class CircularQuickContactBadge extends QuickContactBadge {

	private final Path clip = new Path();

	public CircularQuickContactBadge(Context context) {
		super(context);
	}

	public CircularQuickContactBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on each draw so it follows size changes; save and restore keep the
		// clip from affecting later drawing on the same canvas.
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
