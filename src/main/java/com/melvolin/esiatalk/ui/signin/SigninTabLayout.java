package com.melvolin.esiatalk.ui.signin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The sign-in tab of the first page; SigninNSignupView toggles it with the sign-up tab.
 */
public class SigninTabLayout extends LinearLayout {

	public SigninTabLayout(Context context) {
		super(context);
	}

	public SigninTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
