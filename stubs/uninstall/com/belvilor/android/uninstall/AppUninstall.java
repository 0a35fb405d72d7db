package com.belvilor.android.uninstall;

import android.content.Context;

/**
 * Stand-in for the maker's native uninstall watcher (a JNI library that forks a process which,
 * once the app is removed, deletes its files and calls a server). Nothing native runs here: it
 * records what it is given, so the app's start-up can hand it on as in the real build.
 */
public class AppUninstall {

	public static String sWatchedDirectory;

	public static String sNoticeUrl;

	public static int sNoticePort;

	public static String sNoticeParam;

	public static void appInstallWithDeleteFiles(Context context, String directory) {
		sWatchedDirectory = directory;
	}

	public static void appInstallWithNoticeServer(Context context, String url, int port, String param) {
		sNoticeUrl = url;
		sNoticePort = port;
		sNoticeParam = param;
	}
}
