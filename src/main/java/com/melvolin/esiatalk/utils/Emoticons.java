package com.melvolin.esiatalk.utils;

import android.text.Spannable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Emoticons
{
	/**
	 * Both maps start empty; lookups find nothing unless entries are added.
	 */
	public static final Map<Pattern, Integer> ANDROID_EMOTICONS;
	public static final Map<Pattern, Integer> NONE_EMOTICONS;
	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	static {
		ANDROID_EMOTICONS = new HashMap<Pattern, Integer>();

		NONE_EMOTICONS = new HashMap<Pattern, Integer>();
	}

	/**
	 * Private, so the class is used only through its static members.
	 */
	private Emoticons() {

	}

	/**
	 * Wrapper method for creating new spannables used in a textbox that
	 * might contain {@link android.text.style.ImageSpan}s.
	 * 
	 * @param text the text for the span
	 * @return a new instance of android.text.Spannable
	 */
	public static Spannable newSpannable(CharSequence text) {
		return spannableFactory.newSpannable(text);
	}

}
