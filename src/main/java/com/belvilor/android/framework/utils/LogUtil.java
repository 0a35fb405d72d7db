/*
 * Writes debug messages and throwables to the Android log under Config.CLIENT_TAG. For e, the
 * throwable is passed along so its stack trace is logged too.
 */
package com.belvilor.android.framework.utils;

import android.util.Log;

import com.belvilor.android.framework.Config;

/**
 * Logging under the client tag.
 */
public class LogUtil {

	public static void d(String msg) {
		Log.d(Config.CLIENT_TAG, msg);
	}

	public static void e(Throwable e) {
		Log.e(Config.CLIENT_TAG, e.toString(), e);
	}
}
