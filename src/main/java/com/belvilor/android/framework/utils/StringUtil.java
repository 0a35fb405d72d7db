package com.belvilor.android.framework.utils;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * True for null, empty or blank text.
	 */
	public static boolean isNull(String str) {
		return str == null || str.trim().length() == 0;
	}
}
