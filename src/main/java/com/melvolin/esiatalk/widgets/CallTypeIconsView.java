/*
 * Keeps a list of call type codes and draws one 14dp icon per entry, spaced by a quarter of the
 * icon size. clear and add change the list, then ask for a new layout as well as a redraw, because
 * the measured width depends on the count.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.CallLog.Calls;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.melvolin.esiatalk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of small icons, one per call type added (incoming, outgoing or missed), drawn left to
 * right.
 */
public class CallTypeIconsView extends View {

	private final List<Integer> callTypes = new ArrayList<Integer>();
	private final int iconSize;
	private final int iconMargin;

	public CallTypeIconsView(Context context) {
		this(context, null);
	}

	public CallTypeIconsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
		// Integer division: at a density of 2, 28 px icons give a 7 px margin.
		iconMargin = iconSize / 4;
	}

	public void clear() {
		callTypes.clear();
		requestLayout();
		invalidate();
	}

	public void add(int callType) {
		callTypes.add(callType);
		requestLayout();
		invalidate();
	}

	private Drawable getCallTypeDrawable(int callType) {
		switch (callType) {
			case Calls.INCOMING_TYPE:
				return getResources().getDrawable(R.drawable.ic_icoming);
			case Calls.OUTGOING_TYPE:
				return getResources().getDrawable(R.drawable.ic_outgoing);
			// Any type other than incoming or outgoing, not only missed, gets the missed icon.
			default:
				return getResources().getDrawable(R.drawable.ic_missed);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// n icons take n sizes plus n-1 margins, e.g. 3 icons of 28 px with 7 px margins give
		// 3*35-7 = 98 px; an empty list measures 0 wide but still one icon tall.
		int width = callTypes.isEmpty() ? 0 : callTypes.size() * (iconSize + iconMargin) - iconMargin;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(iconSize, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = 0;
		for (int callType : callTypes) {
			// Drawables are fetched again on every draw and placed left to right from the top-left
			// corner.
			Drawable drawable = getCallTypeDrawable(callType);
			drawable.setBounds(left, 0, left + iconSize, iconSize);
			drawable.draw(canvas);
			left += iconSize + iconMargin;
		}
	}
}
