package com.melvolin.esiatalk.utils;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Tells when the soft keyboard opens or closes, from the height the layout is given: with the
 * keyboard up, the visible part of the window is smaller than the layout's root view.
 */
public class SoftKeyboard {

	public interface SoftKeyboardChanged {
		void onSoftKeyboardHide();

		void onSoftKeyboardShow();
	}

	private final ViewGroup layout;
	private final InputMethodManager im;
	private SoftKeyboardChanged callback;
	private boolean shown;

	public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
		this.layout = layout;
		this.im = im;
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				check();
			}
		});
	}

	public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
		this.callback = callback;
	}

	private void check() {
		Rect visible = new Rect();
		layout.getWindowVisibleDisplayFrame(visible);
		int rootHeight = layout.getRootView().getHeight();
		boolean nowShown = rootHeight > 0 && rootHeight - visible.bottom > rootHeight * 0.15 && im.isActive();
		if (nowShown != shown) {
			shown = nowShown;
			if (callback != null) {
				if (shown) {
					callback.onSoftKeyboardShow();
				} else {
					callback.onSoftKeyboardHide();
				}
			}
		}
	}
}
