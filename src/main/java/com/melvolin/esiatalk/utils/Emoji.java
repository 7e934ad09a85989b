package com.melvolin.esiatalk.utils;

import android.text.Spannable;
import android.text.SpannableString;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.ui.listener.OnEmojiLoadedListener;

import java.util.ArrayList;

/**
 * The emoji the emoji panel offers, and the text helpers of the chat screens. Emoji are drawn by
 * the system font; once the table is ready, the OnEmojiLoadedListeners are told so that lists
 * redraw their rows.
 */
public class Emoji {

	private static final int[][] RANGES = {
			{0x1F600, 0x1F64F},
			{0x1F44A, 0x1F450},
			{0x2764, 0x2764},
			{0x1F490, 0x1F4A9},
			{0x1F31E, 0x1F33F},
			{0x1F680, 0x1F6A5},
	};

	private static final String[] data;

	static {
		ArrayList<String> list = new ArrayList<String>();
		for (int[] range : RANGES) {
			for (int cp = range[0]; cp <= range[1]; cp++) {
				list.add(new String(Character.toChars(cp)));
			}
		}
		data = list.toArray(new String[list.size()]);
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (OnEmojiLoadedListener listener : Application.getInstance()
						.getUIListeners(OnEmojiLoadedListener.class)) {
					listener.onEmojiLoaded();
				}
			}
		});
	}

	/**
	 * The emoji of the panel.
	 */
	public static String[] getData() {
		return data;
	}

	/**
	 * Returns the text as a Spannable; a Spannable given is returned as it is, so an Editable keeps
	 * its spans.
	 */
	public static CharSequence replaceEmoji(CharSequence cs) {
		if (cs == null) {
			return null;
		}
		if (cs instanceof Spannable) {
			return cs;
		}
		return new SpannableString(cs);
	}

	/**
	 * Density-independent pixels to pixels.
	 */
	public static int scale(int dp) {
		float density = Application.getInstance().getResources().getDisplayMetrics().density;
		return (int) Math.ceil(density * dp);
	}
}
