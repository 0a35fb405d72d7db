package com.belvilor.android.framework.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and density.
 */
public class ScreenUtil {

	/** The screen's dpi, set by setDisplay. */
	public static int DENSITY_DPI;

	/**
	 * Reads the screen's metrics once at start.
	 */
	public static void setDisplay(Context context) {
		DENSITY_DPI = context.getResources().getDisplayMetrics().densityDpi;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context context, float dip) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dip * dm.density + 0.5f);
	}
}
