/*
 * An IntentService that flushes the recorded Analytics events on its worker thread, once for each
 * delivered intent, whatever that intent holds.
 */
package com.belvilor.android.vertical_szhj.components;

import android.app.IntentService;
import android.content.Intent;

import com.belvilor.android.framework.analytics.Analytics;

/**
 * 定时上报已记录的统计事件
 */
public class EventFlushService extends IntentService {

	public EventFlushService() {
		super("EventFlushService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Analytics.getInstance().flush();
	}
}
