/*
 * Turns added strings into the path segments of an intent's data URI, in call order, and reads
 * them back by index. build runs the preBuild hook first so subclasses can add their segments.
 */
package com.melvolin.esiatalk.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SegmentIntentBuilder<T extends SegmentIntentBuilder<?>> extends BaseIntentBuilder<T> {
	
	private final List<String> segments = new ArrayList<String>();
	
	public SegmentIntentBuilder(Context context, Class<?> cls) {
		super(context, cls);
	}
	
	protected int getSegmentCount() {
		return segments.size();
	}
	@SuppressWarnings("unchecked")
	public T addSegment(String segment) {
		segments.add(segment);
		return (T) this;
	}
	
	void preBuild() {}
	
	@Override
	public Intent build() {
		// The hook's segments stay in the list, so a later build sees them again; for
		// ActivityIntentBuilder with an account set, a second build throws.
		preBuild();
		Intent intent = super.build();
		
		// appendPath percent-encodes each value, so a slash inside one stays in its own segment
		// and getPathSegments decodes it back.
		Uri.Builder builder = new Uri.Builder();
		for (String segment: segments) {
			builder.appendPath(segment);
		}
		Uri uri = builder.build();
        // Re-parse the built URI so the intent carries a parsed Uri instance
        uri = Uri.parse(uri.toString());
        intent.setData(uri);
        
		return intent;
	}
	
	static List<String> getSegments(Intent intent) {
		Uri uri = intent.getData();
		return (uri == null ? Collections.<String>emptyList() : uri.getPathSegments());
	}
	
	/**
	 * Returns null when the intent has no data or too few segments; for example, index 1 on a
	 * one-segment path gives null.
	 */
	public static String getSegment(Intent intent, int index) {
		String res = null;
		Uri uri = intent.getData();
		if (uri != null) {
			List<String> segments = uri.getPathSegments();
			if (segments.size() > index) {
				res = segments.get(index);
			}
		}
		return res;
	}
}
