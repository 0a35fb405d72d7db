/*
 * Drives Sharer's chooser dialog on a HistoryActivity and checks what each platform class
 * received. The test reads the last request through their static fields, then checks the toast and
 * the "events" file in the activity's files dir. choose reopens the chooser on every call, so each
 * platform is picked from a fresh dialog. The Bluetooth test only inspects the intent that
 * BlutoothShareActivity starts during setup.
 */
package com.belvilor.android.vertical_szhj.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListAdapter;

import com.belvilor.android.framework.store.model.*;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.BlutoothShareActivity;
import com.belvilor.android.vertical_szhj.ui.HistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import sharesdk.QqApi;
import sharesdk.WeiboApi;
import sharesdk.WxApi;

/**
 * Sharing a video through Sharer's chooser to each platform's agent, and the app over Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class SharerTest {

	/**
	 * The link every platform must carry; its wid parameter matches mVideo.wid.
	 */
	private static final String LINK = "http://www.appvendor.example/vshare/index.php?appname=szhj&wid=vd100001";

	private Video mVideo = new Video();

	{
		mVideo.wid = "vd100001";
		mVideo.title = "家常红烧肉做法";
	}

	/** Opens the chooser on the activity and picks the row with the label. */
	private AlertDialog choose(Activity a, String label) {
		// Calls share with refer "phis" and tid "1001", which later appear in the events. It
		// clicks each adapter row whose AppInfo label equals the given one; there is no break, so
		// every matching row would be clicked.
		Sharer.share(a, mVideo, "phis", "1001");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = dialog.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (((AppInfo) rows.getItem(i)).label.equals(label)) {
				dialog.getListView().performItemClick(null, i, i);
			}
		}
		return dialog;
	}

	/**
	 * Reads the whole events file as UTF-8; Files.readAllBytes throws if it is missing, hence the
	 * exists() guard before it in the offline test.
	 */
	private static String events(Activity a) throws Exception {
		return new String(Files.readAllBytes(new File(a.getFilesDir(), "events").toPath()), "UTF-8");
	}

	@Test
	public void everyPlatformGetsTheTitleAndLink() throws Exception {
		Activity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		AlertDialog dialog = choose(a, "分享给微信好友");
		assertEquals(5, dialog.getListView().getAdapter().getCount());
		assertEquals("家常红烧肉做法", WxApi.sLastReq.message.title);
		assertEquals(LINK, WxApi.sLastReq.message.webpageUrl);
		assertEquals(WxApi.SCENE_SESSION, WxApi.sLastReq.scene);
		choose(a, "分享到微信朋友圈");
		assertEquals(WxApi.SCENE_TIMELINE, WxApi.sLastReq.scene);

		choose(a, "分享到QQ");
		assertEquals("家常红烧肉做法", QqApi.sLastParams.getString(QqApi.SHARE_TO_QQ_TITLE));
		assertEquals(LINK, QqApi.sLastParams.getString(QqApi.SHARE_TO_QQ_TARGET_URL));
		choose(a, "分享到QQ空间");
		assertEquals("http://picstat.appvendor.example/is/img/vd100001",
				QqApi.sLastParams.getStringArrayList(QqApi.SHARE_TO_QZONE_IMAGE_URL).get(0));

		choose(a, "分享到微博");
		// Weibo gets the title and link joined with no separator.
		assertEquals("家常红烧肉做法" + LINK, WeiboApi.sLastText);

		assertEquals(a.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
		String events = events(a);
		// One target entry per platform, 0 to 4, matching the chooser's five rows.
		for (int target = 0; target <= 4; target++) {
			assertTrue(events.contains("\"target:" + target + "\""));
		}
		assertTrue(events.contains("\"wid:vd100001\"") && events.contains("\"tid:1001\"") && events.contains("\"refer:phis\""));
	}

	@Test
	public void offlineShareShowsTheNetworkToast() throws Exception {
		Activity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// With no active network, choosing WeChat shows net_error. The request object stays the
		// very same one (assertSame), and no "sv" event is written.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WxApi.Req before = WxApi.sLastReq;
		choose(a, "分享给微信好友");
		assertEquals(a.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertSame(before, WxApi.sLastReq);
		assertFalse(new File(a.getFilesDir(), "events").exists() && events(a).contains("\"sv\""));
	}

	@Test
	public void bluetoothSendsTheAppApk() {
		BlutoothShareActivity a = Robolectric.buildActivity(BlutoothShareActivity.class).setup().get();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The send intent may come wrapped in ACTION_CHOOSER, so it is unwrapped from EXTRA_INTENT
		// before its action, APK MIME type and stream are checked.
		Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction())
				? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/vnd.android.package-archive", send.getType());
		// The stream must be the file URI of the installed package's sourceDir, meaning the app's
		// own APK.
		assertEquals(Uri.fromFile(new File(a.getApplicationInfo().sourceDir)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
