/*
 * Turns a tap on the span into a dialer launch: it reads the span's own text range from the
 * TextView, keeps only the dialable characters, and starts the dialer screen through
 * ActivityWrapper with the number under the "phone" extra.
 */
package com.melvolin.esiatalk.ui.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.melvolin.esiatalk.ui.profile.ActivityWrapper;

/**
 * A phone number inside a message: a tap opens the dialer with that number.
 */
public class PhoneClickableSpan extends ClickableSpan {

	private final Activity activity;

	public PhoneClickableSpan(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
		if (!(widget instanceof TextView) || !(((TextView) widget).getText() instanceof Spanned)) {
			return;
		}
		Spanned text = (Spanned) ((TextView) widget).getText();
		int start = text.getSpanStart(this);
		int end = text.getSpanEnd(this);
		// A negative start means this span is no longer attached to the text, so there is nothing
		// to dial.
		if (start < 0 || end < start) {
			return;
		}
		// Only digits, plus, star and pound are kept, so "+62 (21) 555-01" becomes "+622155501".
		String number = text.subSequence(start, end).toString().replaceAll("[^0-9+*#]", "");

		Intent intent = ActivityWrapper.createIntent(activity);
		intent.setAction(ActivityWrapper.DIALER_FRAGMENT);
		intent.putExtra("phone", number);
		activity.startActivity(intent);
	}
}
