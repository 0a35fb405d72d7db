package com.belvilor.android.framework.analytics;

import android.os.Build;
import android.text.TextUtils;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.model.Event;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records analytics events, one JSON line each, in a file of the app's files folder until
 * flush() has sent them to Config.LOG_URL.
 */
public class Analytics {

	private static Analytics mInstance;

	private final Map<String, Long> mPageStarts = new HashMap<String, Long>();

	public static synchronized Analytics getInstance() {
		if (mInstance == null) {
			mInstance = new Analytics();
		}
		return mInstance;
	}

	private File getStore() {
		return new File(Application.getInstance().getFilesDir(), "events");
	}

	/**
	 * Records an event; each param is "key:value".
	 */
	public synchronized void event(String name, String... params) {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(getStore(), true), "UTF-8");
			try {
				out.write(new Event(name, params).getInfo() + "\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}
	}

	public synchronized void onPageStart(String page) {
		mPageStarts.put(page, System.currentTimeMillis());
	}

	/**
	 * Records the page's visit as a "pv" event with the time spent on it in ms.
	 */
	public synchronized void onPageEnd(String page) {
		Long start = mPageStarts.remove(page);
		if (start != null) {
			event("pv", "refer:" + page, "tm:" + (System.currentTimeMillis() - start));
		}
	}

	public ClientInfo getClientInfo() {
		return new ClientInfo();
	}

	private synchronized List<String> readEvents() {
		List<String> events = new ArrayList<String>();
		File store = getStore();
		if (store.isFile()) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(store), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						events.add(line);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}
		return events;
	}

	/**
	 * Drops the first count recorded events, keeping those recorded since.
	 */
	private synchronized void dropEvents(int count) {
		List<String> events = readEvents();
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(getStore(), false), "UTF-8");
			try {
				for (int i = count; i < events.size(); i++) {
					out.write(events.get(i) + "\n");
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Posts the recorded events (form fields sid, events as a JSON array, info) to
	 * Config.LOG_URL and drops them once the server took them. Blocking.
	 * @return true when the events were taken (or there were none)
	 */
	public boolean flush() {
		List<String> events = readEvents();
		if (events.isEmpty()) {
			return true;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("sid", DeviceUtil.getMacAddress());
		params.put("events", "[" + TextUtils.join(",", events) + "]");
		params.put("info", getClientInfo().getClientInfo());
		HttpRequester requester = new HttpRequester();
		requester.setParams(params);
		if (ServiceManager.getNetworkService().post(Config.LOG_URL, requester) == null) {
			return false;
		}
		dropEvents(events.size());
		return true;
	}

	/**
	 * What the events are reported with about the client.
	 */
	public static class ClientInfo {

		public String app = Config.CLIENT_TAG;

		public String version = Application.getInstance().getVersionName();

		public String os = Build.VERSION.RELEASE;

		public String model = Build.BRAND + "_" + Build.MODEL;

		public String net = NetworkUtil.getNetMode();

		/**
		 * This info as one line of JSON.
		 */
		public String getClientInfo() {
			return JsonUtil.toJson(this);
		}
	}
}
