package com.belvilor.android.vertical_szhj.components;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times in milliseconds shown as short Chinese texts.
 */
public class DateHelper {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * How long ago time was: under a minute (or in the future) "刚刚", then "5分钟前", "3小时前",
	 * "2天前" up to a month, older ones as the date "2014-05-01".
	 */
	public static String transTimeToString(long time) {
		long ago = System.currentTimeMillis() - time;
		if (ago < MINUTE) {
			return "刚刚";
		} else if (ago < HOUR) {
			return ago / MINUTE + "分钟前";
		} else if (ago < DAY) {
			return ago / HOUR + "小时前";
		} else if (ago < 30 * DAY) {
			return ago / DAY + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
	}

	/**
	 * Time left until startTime + expire, in whole days ("2天"), else hours ("5小时"), else minutes
	 * ("12分钟"); "0分钟" once passed.
	 */
	public static String leavingTime(long startTime, long expire) {
		long left = Math.max(0, startTime + expire - System.currentTimeMillis());
		if (left >= DAY) {
			return left / DAY + "天";
		} else if (left >= HOUR) {
			return left / HOUR + "小时";
		}
		return left / MINUTE + "分钟";
	}
}
