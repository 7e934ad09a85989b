package com.melvolin.esiatalk.intent;

import android.content.Context;
import android.content.Intent;

/**
 * Builds an explicit intent for the given class; subclasses add to what build() returns.
 */
public class BaseIntentBuilder<T extends BaseIntentBuilder<?>> {

	private final Context context;
	private final Class<?> cls;

	public BaseIntentBuilder(Context context, Class<?> cls) {
		this.context = context;
		this.cls = cls;
	}

	public Intent build() {
		return new Intent(context, cls);
	}
}
