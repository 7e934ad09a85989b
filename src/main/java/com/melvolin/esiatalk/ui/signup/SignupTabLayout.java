package com.melvolin.esiatalk.ui.signup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The sign-up tab of the first page; SigninNSignupView toggles it with the sign-in tab.
 */
public class SignupTabLayout extends LinearLayout {

	public SignupTabLayout(Context context) {
		super(context);
	}

	public SignupTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
