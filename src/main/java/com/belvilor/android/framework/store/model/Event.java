package com.belvilor.android.framework.store.model;

import com.belvilor.android.framework.utils.JsonUtil;

/**
 * One analytics event: its name, when it happened and its "key:value" params.
 */
public class Event {

	public String name;

	public long time;

	public String[] params;

	public Event(String name, String... params) {
		this.name = name;
		this.time = System.currentTimeMillis();
		this.params = params;
	}

	/**
	 * The event as one line of JSON, e.g. {"name":"ui","time":1700000000000,"params":[]}.
	 */
	public String getInfo() {
		return JsonUtil.toJson(this);
	}
}
