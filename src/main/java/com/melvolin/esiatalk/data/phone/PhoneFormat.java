package com.melvolin.esiatalk.data.phone;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Phone number text helpers.
 */
public class PhoneFormat {

	private static PhoneFormat instance;

	public static PhoneFormat getInstance() {
		if (instance == null) {
			instance = new PhoneFormat();
		}
		return instance;
	}

	/**
	 * Keeps only the digits, and a leading "+", of the given text.
	 */
	public static String stripExceptNumbers(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isDigit(c) || (c == '+' && res.length() == 0)) {
				res.append(c);
			}
		}
		return res.toString();
	}

	/**
	 * Formats a number for display, e.g. "+6281234567" as "+62 812-345-67"; text that is not a
	 * number comes back as it is.
	 */
	public String format(String phone) {
		if (phone == null) {
			return "";
		}
		String formatted = PhoneNumberUtils.formatNumber(stripExceptNumbers(phone), Locale.getDefault().getCountry());
		return formatted != null ? formatted : phone;
	}
}
