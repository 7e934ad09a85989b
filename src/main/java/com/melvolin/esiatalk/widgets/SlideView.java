/*
 * Base for pages that a host swaps in and out. Its hooks do nothing by default and the header is
 * empty. Pages ask the host for alerts, progress, page changes and activity actions through the
 * public delegate field.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One page of a sliding multi-page screen. The hosting activity is the delegate and moves
 * between pages through setPage.
 */
public abstract class SlideView extends FrameLayout {

	/**
	 * Assigned from outside; nothing in this class sets or checks it.
	 */
	public SlideViewDelegate delegate;

	public SlideView(Context context) {
		super(context);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getHeaderName() {
		return "";
	}

	public void setParams(Bundle params) {
	}

	public void onShow() {
	}

	public void onNextPressed() {
	}

	public void onBackPressed() {
	}

	public void onDestroyActivity() {
	}

	public interface SlideViewDelegate {
		void onNextAction();

		void needShowAlert(String message);

		void needShowAlert(DialogMessage message);

		void needShowProgress();

		void needHideProgress();

		/**
		 * params is the bundle meant for the target page, and back marks the move as a return
		 * rather than a forward step.
		 */
		void setPage(int page, boolean animated, Bundle params, boolean back);

		void needFinishActivity();

		void addAccount();

		void needStartActivity(Intent intent);
	}
}
