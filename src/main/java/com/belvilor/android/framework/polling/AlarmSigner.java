/*
 * Schedules repeating wall-clock alarms that either start a given service or send a broadcast to
 * this app. Each call wraps its target in a PendingIntent, then passes that to
 * AlarmManager.setRepeating. Extras don't count when PendingIntents are compared, so a second call
 * for the same service or action replaces the earlier alarm instead of adding one.
 */
package com.belvilor.android.framework.polling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * 定时任务: 用AlarmManager周期性地启动服务或发送广播
 */
public class AlarmSigner {

	private Context mContext;

	private AlarmManager mAlarmManager;

	private AlarmSigner(Context context) {
		// Only the application context is kept, so this object never holds on to an activity.
		mContext = context.getApplicationContext();
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}

	public static AlarmSigner getInstance(Context context) {
		// Each call builds a new object; nothing is cached between calls.
		return new AlarmSigner(context);
	}

	/**
	 * 从triggerAt起每隔interval毫秒启动一次服务, 同一服务只保留一个定时
	 */
	public void setAlarmTimeForService(Class<? extends Service> service, long triggerAt, long interval) {
		PendingIntent operation = PendingIntent.getService(mContext, 0, new Intent(mContext, service),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// RTC_WAKEUP reads triggerAt as wall-clock milliseconds and wakes the device when the
		// alarm fires.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, operation);
	}

	/**
	 * 从triggerAt起每隔interval毫秒向本应用发送一次action广播, 同一action只保留一个定时
	 */
	public void setAlarmTimeForBroadcast(String action, long triggerAt, long interval) {
		Intent intent = new Intent(action);
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("package", mContext.getPackageName());
		PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, operation);
	}
}
