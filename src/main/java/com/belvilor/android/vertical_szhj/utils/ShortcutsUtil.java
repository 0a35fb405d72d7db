/*
 * Asks the launcher once to add a home-screen shortcut that opens MainActivity. It uses
 * ShortcutManager on API 26 and up, and the launcher install broadcast below that. A preference
 * flag makes every later call return at once.
 */
package com.belvilor.android.vertical_szhj.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.MainActivity;

/**
 * 桌面快捷方式
 */
public class ShortcutsUtil {

	/**
	 * 首次启动时请求桌面添加快捷方式, 只请求一次
	 */
	public static void createShortcut(Activity activity) {
		if (PrefsUtil.getBooleanPrefs("flag_shortcut_created", false)) {
			return;
		}
		// The flag is saved before the request, so a request that fails, is declined or is not
		// supported is never repeated.
		PrefsUtil.saveBooleanPrefs("flag_shortcut_created", true);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(activity, MainActivity.class);
		String name = activity.getString(R.string.app_name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
			// Without pin support nothing is asked, and the flag stays set.
			if (manager != null && manager.isRequestPinShortcutSupported()) {
				// "main" is the shortcut id; the null callback means no result comes back.
				manager.requestPinShortcut(new ShortcutInfo.Builder(activity, "main").setShortLabel(name)
						.setIcon(Icon.createWithResource(activity, R.drawable.app_icon)).setIntent(launch).build(), null);
			}
		} else {
			// Only launchers that listen for this action react; the broadcast itself gives no
			// result.
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.app_icon));
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
			activity.sendBroadcast(shortcut);
		}
	}
}
