/*
 * Runs under Robolectric against the server that WithStandInServer starts. Each test takes the
 * intent of an alarm scheduled at app start, or calls a receiver or service directly. It then runs
 * the main looper until the effect shows in shadows, prefs or the database. Helpers find an alarm
 * by action or class-name suffix, fake a connected Wi-Fi network, and fetch the newest broadcast
 * of an action.
 */
package com.belvilor.android.vertical_szhj.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.services.ZeromLoadQueueService;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.dao.ScanVideoDao;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.WaquApplication;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.ui.MainActivity;
import com.belvilor.android.vertical_szhj.ui.PlayActivity;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Background work that Settings.sysInit starts: the alarms, what they fire, remote settings and
 * the network-change receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends WithStandInServer {

	/**
	 * One string matches either an action or the end of a target class name, so both kinds of
	 * alarm can be found; the first match wins, and no match fails the test.
	 */
	private static Intent fire(String component) throws Exception {
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(WaquApplication.getInstance().getSystemService(AlarmManager.class)).getScheduledAlarms();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// && binds tighter than ||, so the component is null-checked only when the action did
			// not match.
			if (component.equals(intent.getAction()) || intent.getComponent() != null && intent.getComponent().getClassName().endsWith(component)) {
				return intent;
			}
		}
		throw new AssertionError("no alarm for " + component);
	}

	private static void onWifi(WaquApplication app) {
		// getActiveNetworkInfo then reports a connected TYPE_WIFI network.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void flushAlarmSendsRecordedEvents() throws Exception {
		// Records one event so the flush has something to send.
		Analytics.getInstance().event("tst", "k:v");
		Intent intent = fire("EventFlushService");
		EventFlushService service = Robolectric.buildService(EventFlushService.class, intent).create().get();
		// onHandleIntent runs on the test thread, so the flush is done before the assertion.
		service.onHandleIntent(intent);
		// the log server took them, so a second flush has nothing left to send
		assertEquals(Boolean.TRUE, Analytics.getInstance().flush());
	}

	@Test
	public void pollingAlarmBroadcastsAnUnreadReply() throws Exception {
		final WaquApplication app = WaquApplication.getInstance();
		Intent polling = fire("waqu_ra_action");
		HttpRequester requester = new HttpRequester();
		Map<String, String> params = new HashMap<String, String>();
		// Posts feedback with the text "hello" under the device's id; the polled message is
		// expected to carry that text back.
		params.put("sid", DeviceUtil.getMacAddress());
		params.put("content", "hello");
		requester.setParams(params);
		ServiceManager.getNetworkService().post(WaquAPI.FEEDBACK, requester);
		// Sending the alarm's intent as a broadcast plays the part of the alarm going off.
		app.sendBroadcast(polling);
		// The poll goes over the network, so the looper runs until the receiver has broadcast its
		// result.
		await(() -> lastBroadcast(Constants.ACTION_FB_CENTER_POLLING) != null);
		String msg = lastBroadcast(Constants.ACTION_FB_CENTER_POLLING).getStringExtra(Constants.EXTRA_POLLING_MSG);
		assertEquals(true, msg.contains("hello"));
	}

	@Test
	public void remoteSettingsAndWifiChangeStartThePreload() throws Exception {
		// sysInit fetched the remote settings into prefs
		await(() -> PrefsUtil.getStringPrefs(Constants.HARDWARE_DECODER_WHITE_LIST, "").length() > 0);

		WaquApplication app = WaquApplication.getInstance();
		onWifi(app);
		// Each call removes one started service from the shadow's queue, so this empties out those
		// already started and leaves only what the receiver starts next.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// The receiver is called directly with a connectivity-change intent while Wi-Fi is set.
		new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(ZeromLoadQueueService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void latestVideoNotificationOpensThePlayScreen() throws Exception {
		ScanVideo video = new ScanVideo();
		video.wid = "vd100001";
		video.title = "latest";
		// Saved so that the play screen opened from the notification can find the video.
		ScanVideoDao.getInstance().save(video);
		Notification notification = NotificationHelp.getBigViewNotification(WaquApplication.getInstance(), video);
		// The saved intent is what a tap on the notification would deliver; opening MainActivity
		// with it must start PlayActivity with refer "ppv".
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("ppv", play.getStringExtra("refer"));
	}

	@Test
	public void latestVideoTipOnWifiSkipsADayTheAppWasOpened() throws Exception {
		// Tips show between 8 and 22 h: in this zone it is noon now.
		TimeZone zone = TimeZone.getDefault();
		// The offset is 12 minus the UTC hour, so local time is noon: at 03 UTC the zone is GMT+9,
		// and at 23 UTC it is GMT-11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		try {
			WaquApplication app = WaquApplication.getInstance();
			onWifi(app);
			// Opening MainActivity makes today a day the app was opened, so the first tip below
			// must post nothing.
			Robolectric.buildActivity(MainActivity.class).setup();
			Intent tip = new Intent(LatestVideoTipReceiver.ACTION_LATEST_VIDEO).putExtra("package", app.getPackageName())
					.putExtra(LatestVideoTipReceiver.EXTRA_INTENT_DATA, true);
			new LatestVideoTipReceiver().onReceive(app, tip);
			// Absence cannot be awaited, so a fixed wait and one looper run come before counting
			// notifications.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			NotificationManager nm = app.getSystemService(NotificationManager.class);
			assertEquals(0, shadowOf(nm).getAllNotifications().size());

			// last opened yesterday
			PrefsUtil.saveLongPrefs(Constants.FLAG_LATEST_LAUNCH_DATE, System.currentTimeMillis() - 86400000L);
			new LatestVideoTipReceiver().onReceive(app, tip);
			await(() -> shadowOf(nm).getAllNotifications().size() == 1);
		} finally {
			// The default zone is JVM-wide, so it is restored for the tests that follow.
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Keeps the last match, so the newest broadcast of the action is returned; null if there is
	 * none.
	 */
	private static Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(WaquApplication.getInstance()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}
}
