package com.belvilor.android.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvilor.android.framework.Application;

/**
 * The state of the active network.
 */
public class NetworkUtil {

	private static NetworkInfo getActiveInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * The ConnectivityManager type of the connected network (TYPE_WIFI is 1), -1 when offline.
	 */
	public static int getNetType() {
		NetworkInfo info = getActiveInfo(Application.getInstance());
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	public static boolean isWifiAvailable() {
		return getNetType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * "wifi", the mobile subtype (e.g. "lte") or "mobile", or "none" when offline.
	 */
	public static String getNetMode() {
		NetworkInfo info = getActiveInfo(Application.getInstance());
		if (info == null || !info.isConnected()) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		String sub = info.getSubtypeName();
		return StringUtil.isNull(sub) ? "mobile" : sub.toLowerCase();
	}
}
