/*
 * Stand-in for the native media-player library io.vov.vitamio (the part the app uses); it decodes nothing.
 */
package io.vov.vitamio.utils;

import java.util.Locale;

/**
 * 播放器用到的字符串工具
 */
public class StringUtils {

	/**
	 * 毫秒转为 "mm:ss", 满一小时为 "hh:mm:ss"; 例 90000 得 "01:30"
	 */
	public static String generateTime(long time) {
		int totalSeconds = (int) (time / 1000);
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
