/*
 * Drives the download paths for keep, offline, zero-second preload and app update, with files
 * fetched from the server the base class starts. The network type is set through the
 * ConnectivityManager shadow. Each test starts an operation and then uses await until files on
 * disk, DAO records, notifications or dialogs reach the expected state. The video helper builds
 * records whose requests the proxy settings send to that server.
 */
package com.belvilor.android.vertical_szhj.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.download.services.ZeromLoadQueueService;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.OfflineActivity;
import com.belvilor.android.vertical_szhj.utils.UpdateUtil;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Keep, offline, zero-second preload and app update, fetched for real from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends WithStandInServer {

	/**
	 * The type decides which network the app sees, such as TYPE_MOBILE versus TYPE_WIFI below.
	 */
	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Title and url come from wid, so a test needs only the id.
	 */
	private static Video video(String wid) {
		Video v = new Video();
		v.wid = wid;
		v.title = "t" + wid;
		v.url = "http://host.example/media/" + wid;
		return v;
	}

	/**
	 * Counts the segment files kept for wid in dir.
	 */
	private static int segments(String dir, String wid) {
		return FileHelper.getVideoSegments(wid, dir).size();
	}

	@Test
	public void keepFileOfOfflinedVideoMovesItToDownloadsFolder() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The video is made offline first, and the test waits until the offline copy exists before
		// keeping it.
		Offliner.offline(activity, null, video("vd100004"), "ptop");
		await(() -> FileHelper.downloadOfflineVideo("vd100004"));
		Keeper.keep(activity, null, video("vd100004"), "ptop", true);
		// The keep asks for confirmation in a dialog, and clicking its positive button goes on
		// with it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		await(() -> FileHelper.downloadRealDownVideo("vd100004")
				&& KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", "vd100004").downloadStatus == DownloadableVideo.STATUS_DOWNLOADED);
		// 131 s: three segments, all kept (the file keep clears predl)
		assertEquals(3, segments(FileHelper.getRealDownloadsDir(), "vd100004"));
		assertEquals(DownloadableVideo.STATUS_DOWNLOADED, KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", "vd100004").downloadStatus);
		// Once finished, nothing of the video is left in the downloading folder.
		assertFalse(new File(FileHelper.getDownloadingDir(), "vd100004").exists());
		// the offline copy, whose record the keep removed, is cleared
		assertFalse(FileHelper.downloadOfflineVideo("vd100004"));
		// Keeps the newest ACTION_LOCAL_TO_ADD broadcast, whose extras are checked below.
		Intent added = null;
		for (Intent i : shadowOf(Application.getInstance()).getBroadcastIntents()) {
			if (VideoDownloader.ACTION_LOCAL_TO_ADD.equals(i.getAction())) {
				added = i;
			}
		}
		assertEquals(activity.getPackageName(), added.getStringExtra("package"));
		assertTrue(added.getSerializableExtra("waqu_extra_video") instanceof KeepVideo);
	}

	@Test
	public void offlineWaitsForWifiThenDownloads() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Offliner.offline(activity, null, video("vd100002"), "ptop");
		// On mobile data the offline is not begun; the toast says it will happen later.
		assertEquals("现在网络不畅,稍后离线", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		// After the wait the record exists with status 0 and there is still no file.
		assertEquals(0, OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", "vd100002").downloadStatus);
		assertFalse(FileHelper.downloadOfflineVideo("vd100002"));

		network(ConnectivityManager.TYPE_WIFI);
		// After switching to Wi-Fi, the queued record is started by calling DownloadHelper.start.
		DownloadHelper.getInstance().start();
		await(() -> OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", "vd100002").downloadStatus == DownloadableVideo.STATUS_DOWNLOADED);
		assertEquals(1, segments(FileHelper.getOfflineDir(), "vd100002"));
		// the offline list's tip counts it
		OfflineActivity list = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		assertEquals("新离线1个视频", ((TextView) list.findViewById(R.id.tv_top_tip)).getText().toString());
	}

	@Test
	public void unknownMediaFailsWithStatusAndMessage() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		final List<Integer> whats = new ArrayList<Integer>();
		// A handler on the main looper records each message's what, in order of arrival.
		VideoDownloader.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		});
		Offliner.offline(Robolectric.buildActivity(Activity.class).setup().get(), null, video("nosuch01"), "ptop");
		// Waits for the record's status to reach 4 and for a message with what 3; the first
		// message must have what 0.
		await(() -> OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", "nosuch01").downloadStatus == 4);
		await(() -> whats.contains(3));
		assertEquals(0, (int) whats.get(0));
		// VideoDownloader is a singleton, so its handler is reset to keep later tests from adding
		// to this list.
		VideoDownloader.getInstance().setHandler(null);
	}

	@Test
	public void zeromPreloadStoresPreviewOfNewest() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// startCommand is called with flags 0 and start id 1, as the system would start the
		// service.
		Robolectric.buildService(ZeromLoadQueueService.class).create().startCommand(0, 1);
		// Done when five preloaded records are marked downloaded.
		await(() -> ZeromVideoDao.getInstance().getDownloadedList(true).size() == 5);
		assertEquals(1, segments(FileHelper.getOfflineDir(), "vd100001"));
		// predl (longer than a minute): only the first segment is preloaded
		assertTrue(ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", "vd100005").predl);
		assertEquals(1, segments(FileHelper.getOfflineDir(), "vd100005"));
	}

	@Test
	public void updateCheckShowsDialogAndDownloadsApk() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpdateUtil.checkBackgroundDate(activity, true);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The positive button accepts the update, which starts the apk download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		File apk = new File(FileHelper.getRootDirectory(), "update_2.apk");
		await(() -> apk.isFile());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification must end up with a content intent whose saved intent carries a
		// data uri.
		await(() -> !shadowOf(nm).getAllNotifications().isEmpty()
				&& shadowOf(nm).getAllNotifications().get(0).contentIntent != null);
		assertNotNull(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getData());
	}
}
