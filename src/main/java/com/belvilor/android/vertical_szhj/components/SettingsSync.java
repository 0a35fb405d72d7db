/*
 * Fetches a JSON object of settings in the background and writes each top-level entry to
 * SharedPreferences under the same key, keeping the type of the JSON value.
 */
package com.belvilor.android.vertical_szhj.components;

import android.os.AsyncTask;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.vertical_szhj.config.WaquAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 远端配置同步: SETTINGS_CONFIG返回的每一项存入同名的本地配置
 */
public class SettingsSync {

	public static void fetchSettingsFromRemote() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return ServiceManager.getNetworkService().getSync(WaquAPI.SETTINGS_CONFIG);
			}

			@Override
			protected void onPostExecute(String json) {
				// A blank reply changes nothing.
				if (!StringUtil.isNull(json)) {
					saveSettings(json);
				}
			}
		}.execute();
	}

	private static void saveSettings(String json) {
		try {
			JSONObject settings = new JSONObject(json);
			Iterator<String> keys = settings.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = settings.get(key);
				// Booleans stay booleans. Every number is stored as a long, so 2.5 becomes 2 and
				// must be read with getLongPrefs. Anything else, including nested objects and JSON
				// null, is stored as its string form, e.g. "null".
				if (value instanceof Boolean) {
					PrefsUtil.saveBooleanPrefs(key, (Boolean) value);
				} else if (value instanceof Number) {
					PrefsUtil.saveLongPrefs(key, ((Number) value).longValue());
				} else {
					PrefsUtil.saveStringPrefs(key, String.valueOf(value));
				}
			}
		} catch (JSONException e) {
			// Text that is not a JSON object is logged, and nothing is stored.
			LogUtil.e(e);
		}
	}
}
