package com.belvilor.android.framework.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belvilor.android.framework.Application;

/**
 * Device identity.
 */
public class DeviceUtil {

	/**
	 * The Wi-Fi MAC address, the device's id (sid) towards the server; "" when there is none.
	 */
	public static String getMacAddress() {
		WifiManager wifi = (WifiManager) Application.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}
}
