package com.belvilor.android.framework.utils;

import java.util.Calendar;

/**
 * Date helpers.
 */
public class DateUtil {

	/**
	 * Today as the year followed by the day of the year, e.g. "202445" for 14 Feb 2024.
	 */
	public static String getYearConcatDay() {
		Calendar cal = Calendar.getInstance();
		return String.valueOf(cal.get(Calendar.YEAR)) + cal.get(Calendar.DAY_OF_YEAR);
	}
}
