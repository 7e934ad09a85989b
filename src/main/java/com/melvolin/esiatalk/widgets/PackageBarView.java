/*
 * Labelled progress bar built from custom_package_bar. The progress layer is tinted with one
 * color, and start and end labels show configurable texts in a shared color. Colors and texts come
 * from CustomPackageBar XML attributes when present, otherwise from the field defaults. They are
 * applied once during construction, and each setter updates one field and re-applies only the part
 * it affects.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.utils.Log;

public class PackageBarView extends LinearLayout {

	/**
	 * The inflated child. All lookups of the bar and labels go through it, so it must exist before
	 * any setter runs.
	 */
	View view;
	LayoutInflater inflater;
	
	/**
	 * Both colors start at 0, which as an ARGB int is fully transparent, until an attribute or
	 * setter replaces them.
	 */
	int progress_color = 0;
	int text_color = 0;
	String txtStart = "Remaining";
	String txtEnd = "Total";
	
	public PackageBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Attributes are read before init, so the first inflation already uses them.
		getAttrs(context, attrs);
		
		inflater = LayoutInflater.from(context);
		init();
	}
	
	public PackageBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		getAttrs(context, attrs);
		
		inflater = LayoutInflater.from(context);
		init();
	}
	
	/**
	 * Without attributes, the field defaults are used.
	 */
	public PackageBarView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		init();
		
	}
	
	private void getAttrs(Context context, AttributeSet attrs) {
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CustomPackageBar);
		if(arr != null) {
			// Only attributes actually present in the XML are visited, so absent ones keep their
			// defaults.
			int N = arr.getIndexCount();
			
			for(int i=0;i<N;i++) {
				int attr = arr.getIndex(i);
				if(attr == R.styleable.CustomPackageBar_pbBarColor) {
					progress_color = arr.getInt(attr, 0);
				} else if(attr == R.styleable.CustomPackageBar_pbEndText) {
					txtEnd = arr.getString(attr);
				} else if(attr == R.styleable.CustomPackageBar_pbStartText) {
					txtStart = arr.getString(attr);
				} else if(attr == R.styleable.CustomPackageBar_pbTextColor) {
					text_color = arr.getInt(attr, 3);
				}
			}
			
			// Returns the TypedArray to the system for reuse; it must not be touched after this
			// call.
			arr.recycle();
		}
		
		Log.d("PBV",progress_color + " " + txtEnd + " " + txtStart + " " + text_color);
	}
	
	
	
	private void init() {
		// Inflated against this view, so addView keeps the root layout_ attributes of
		// custom_package_bar.
		view = inflater.inflate(R.layout.custom_package_bar, this, false);
		
		initializePBColor();
		initializeStartTextView();
		initializeEndTextView();
		
		
		// The child is added only after its tint and labels are set up.
		addView(view);
		
	}
	
	private void initializePBColor() {
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.progress_package);
		LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.package_progress_drawable);
		// Only the android.R.id.progress layer is tinted, so the other layers keep their drawn
		// colors. SRC_IN replaces that layer's color but keeps its shape.
		ClipDrawable clip = (ClipDrawable) ld
				.findDrawableByLayerId(android.R.id.progress);
		clip.setColorFilter(progress_color, PorterDuff.Mode.SRC_IN);
		pb.setProgressDrawable(ld);
	}
	
	private void initializeStartTextView() {
		TextView tv = (TextView) view.findViewById(R.id.consumed_minutes);
		// Both labels share text_color; there is no separate color per label.
		tv.setTextColor(text_color);
		tv.setText(txtStart);

	}
	
	
	private void initializeEndTextView() {
		TextView tv = (TextView) view.findViewById(R.id.total_minutes);
		tv.setTextColor(text_color);
		tv.setText(txtEnd);

	}
	
	public void setStartText(String text) {
		this.txtStart = text;
		initializeStartTextView();
		
	}
	
	public void setEndText(String text) {
		this.txtEnd = text;
		initializeEndTextView();
	}
	
	public void setPBColor(int color) {
		this.progress_color = color;
		initializePBColor();
	}
	
	public void setPBProgress(int progress) {
		// Progress is measured on the bar's own scale; this view sets no maximum of its own.
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.progress_package);
		pb.setProgress(progress);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
}
