package com.belvilor.android.framework;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belvilor.android.framework.utils.LogUtil;

/**
 * Base application: keeps the running instance and reads the app's version from the package manager.
 */
public class Application extends android.app.Application {

	private static Application mInstance;

	public static Application getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public String getVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	public int getVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	private PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(e);
			return null;
		}
	}
}
