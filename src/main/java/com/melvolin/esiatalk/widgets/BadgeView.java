/*
 * Builds a white-on-red rounded count badge in code and attaches it to the target when that is a
 * ViewGroup; callers set its text and toggle it with show and hide.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A small count badge added to the target view group. It starts hidden and is found again with
 * findViewWithTag(tag).
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target, String tag) {
		super(context);
		setTag(tag);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		// 4dp converted to pixels for the side padding, e.g. 8 px at a density of 2.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		setPadding(padding, 0, padding, 0);
		setBadgeBackgroundColor(Color.RED);
		// Starts GONE, so the badge takes no space until show is called.
		setVisibility(View.GONE);
		// A target that is not a ViewGroup leaves the badge unattached, so it is never drawn.
		if (target instanceof ViewGroup) {
			((ViewGroup) target).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setBadgeBackgroundColor(int color) {
		GradientDrawable shape = new GradientDrawable();
		// Each call makes a new drawable with 8dp corners, replacing the previous background.
		shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		shape.setColor(color);
		setBackground(shape);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
