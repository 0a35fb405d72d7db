/*
 * Launches MainActivity under Robolectric with the base class's server and checks the start-up
 * side effects, the three-tab home screen, paging in the hot list, the local tab's badge and rows,
 * the ad download and the two-press back exit. The tab pages sit inside the view pager without
 * fixed ids, so lookups go through a recursive walk, and listOf tells the hot list from the local
 * list by adapter type. One test points the app at a recording HttpServer through proxyTo and
 * restores sServer's port in a finally block, so the tests that follow reach the usual server
 * again. Content that arrives over the network is waited for with the inherited await and a
 * condition lambda.
 */
package com.belvilor.android.vertical_szhj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.Ad;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.WaquApplication;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.ui.adapters.HotsVideoListAdapter;
import com.belvilor.android.vertical_szhj.ui.adapters.LocalVideoListAdapter;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Launch: the application start, the home screen with its three tabs, back twice and the shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithStandInServer {

	/**
	 * Depth-first and pre-order: a view is tested before its children, so matches are appended to
	 * the caller's list in layout-tree order; isInstance also accepts subclasses of the given
	 * type.
	 */
	private static void collect(View view, Class<?> type, List<View> out) {
		if (type.isInstance(view)) {
			out.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}

	/**
	 * Gathers the text of every TextView under root, including subclasses such as buttons, in tree
	 * order.
	 */
	private static List<String> texts(View root) {
		List<View> views = new ArrayList<View>();
		collect(root, TextView.class, views);
		List<String> texts = new ArrayList<String>();
		for (View v : views) {
			texts.add(((TextView) v).getText().toString());
		}
		return texts;
	}

	/**
	 * A ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added,
	 * so the wrapped adapter is unwrapped before the type test. Any tab other than TAB_HOTS is
	 * matched by LocalVideoListAdapter, and an AssertionError is thrown when no list matches.
	 */
	private static ListView listOf(MainActivity activity, int tab) {
		List<View> lists = new ArrayList<View>();
		collect(activity.findViewById(R.id.view_pager), ListView.class, lists);
		for (View list : lists) {
			Object adapter = ((ListView) list).getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (tab == MainActivity.TAB_HOTS ? adapter instanceof HotsVideoListAdapter : adapter instanceof LocalVideoListAdapter) {
				return (ListView) list;
			}
		}
		throw new AssertionError("no list for tab " + tab);
	}

	/**
	 * Returns the text of the first visible tv_tab_tip under the page indicator, or null when none
	 * is visible; hidden tips are skipped, so a cleared badge reads as null.
	 */
	private static String localTip(MainActivity activity) {
		List<View> tips = new ArrayList<View>();
		collect(activity.findViewById(R.id.page_indicator), TextView.class, tips);
		for (View tip : tips) {
			if (tip.getId() == R.id.tv_tab_tip && tip.getVisibility() == View.VISIBLE) {
				return ((TextView) tip).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void launchShowsHomeAndBackTwiceExits() throws Exception {
		// WaquApplication ran Settings.sysInit: default offline expiry, event flush and message polling alarms
		assertEquals(3 * 24 * 60 * 60 * 1000L, PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0));
		// A second alarm count only holds if the application's initialisation runs before the test
		// body, since no activity has been built yet at this point.
		assertEquals(2, shadowOf(WaquApplication.getInstance().getSystemService(AlarmManager.class)).getScheduledAlarms().size());

		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		assertEquals(View.VISIBLE, activity.mTitleBar.mImageSearch.getVisibility());
		assertEquals(View.VISIBLE, activity.mTitleBar.mImageMenu.getVisibility());
		assertTrue(texts(root).containsAll(java.util.Arrays.asList("热门", "推荐", "本地")));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.page_indicator).getVisibility());
		// first use opens the hot tab, whose first page comes from the server, and asks for one shortcut
		assertEquals(MainActivity.TAB_HOTS, activity.getSelectTab());
		// The hot list fills asynchronously from the server response, so its adapter count is
		// awaited rather than asserted right after setup.
		await(() -> listOf(activity, MainActivity.TAB_HOTS).getAdapter().getCount() > 0);
		assertEquals(1, activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());

		// The first back press only shows the toast and keeps the activity; the second finishes it
		// and sets FLAG_APP_EXIT to true.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(PrefsUtil.getBooleanPrefs(Constants.FLAG_APP_EXIT, false));
	}

	@Test
	public void eachLaunchSendsTheUpdateCheckAHigherLaunchCount() throws Exception {
		// Copy-on-write because the handler adds from the HTTP server's thread while the test
		// thread reads the size.
		final List<String> counts = new CopyOnWriteArrayList<String>();
		// Port 0 lets the OS choose a free port. Each request gets a 404 with no body (length -1),
		// and only URIs containing launchCount=N add N to the list.
		HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", exchange -> {
			Matcher count = Pattern.compile("launchCount=(\\d+)").matcher(exchange.getRequestURI().toString());
			if (count.find()) {
				counts.add(count.group(1));
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		recorder.start();
		// proxyTo gets the recorder's port here and sServer's port in the finally block, so only
		// the two launches below talk to the recorder.
		proxyTo(recorder.getAddress().getPort());
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// Awaiting one recorded count before the second launch keeps the order fixed, so the
			// final list reads "1","2" only if the count rises by one per launch.
			await(() -> counts.size() == 1);
			Robolectric.buildActivity(MainActivity.class).setup();
			await(() -> counts.size() == 2);
		} finally {
			// stop(0) closes without delay, and the finally block restores the port even when an
			// await fails.
			recorder.stop(0);
			proxyTo(sServer.getPort());
		}
		assertEquals(java.util.Arrays.asList("1", "2"), counts);
	}

	@Test
	public void hotTabLoadsMoreAndLocalTabListsDownloadedVideos() throws Exception {
		// Two downloaded records, one offline and one zero-second, each with an empty 0.mp4 under
		// getOfflineDir()/wid, so both count as present on disk for the local tab.
		OfflineVideo offline = new OfflineVideo();
		offline.wid = "off00001";
		offline.title = "offline";
		offline.downloadStatus = DownloadableVideo.STATUS_DOWNLOADED;
		offline.updateTime = System.currentTimeMillis();
		OfflineVideoDao.getInstance().save(offline);
		ZeromVideo zerom = new ZeromVideo();
		zerom.wid = "zer00001";
		zerom.title = "zerom";
		zerom.downloadStatus = DownloadableVideo.STATUS_DOWNLOADED;
		zerom.updateTime = System.currentTimeMillis();
		ZeromVideoDao.getInstance().save(zerom);
		for (String wid : new String[] {"off00001", "zer00001"}) {
			File dir = new File(FileHelper.getOfflineDir(), wid);
			dir.mkdirs();
			new FileOutputStream(new File(dir, "0.mp4")).close();
		}

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		final ListView hots = listOf(activity, MainActivity.TAB_HOTS);
		await(() -> hots.getAdapter().getCount() > 0);
		// firstPage is the count after the first response; clicking the footer's v_footer_content
		// requests the next page, and the wait succeeds only once the count grows past it.
		final int firstPage = hots.getAdapter().getCount();
		hots.findViewById(R.id.v_footer_content).performClick();
		await(() -> hots.getAdapter().getCount() > firstPage);

		// the local tab's badge counts the unscanned offline and zero-second videos; opening the tab keeps the zero-second one
		assertEquals("2", localTip(activity));
		activity.setSelectTab(MainActivity.TAB_LOCAL);
		assertEquals("1", localTip(activity));
		ListView local = listOf(activity, MainActivity.TAB_LOCAL);
		// the offline video comes first, the zero-second one after it
		assertEquals("off00001", ((com.belvilor.android.framework.store.model.Video) local.getAdapter().getItem(local.getHeaderViewsCount())).wid);
		assertEquals("zer00001", ((com.belvilor.android.framework.store.model.Video) local.getAdapter().getItem(local.getHeaderViewsCount() + 1)).wid);
		// no publish time shows on local rows, and the duration still keeps to the right edge
		View row = local.getAdapter().getView(local.getHeaderViewsCount(), null, local);
		// The row is measured at an exact 320 px width with unspecified height and then laid out,
		// which makes getRight meaningful. The duration's right edge must equal its parent's width
		// minus that parent's right padding.
		row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 320, row.getMeasuredHeight());
		View duration = row.findViewById(R.id.tv_ctrl_duration), bar = (View) duration.getParent();
		assertEquals(bar.getWidth() - bar.getPaddingRight(), duration.getRight());

		// back from settings after the local videos were cleared: the local tab shows its empty state and plays no row that is gone
		shadowOf(Looper.getMainLooper()).idle();
		OfflineVideoDao.getInstance().delete(offline);
		ZeromVideoDao.getInstance().delete(zerom);
		// onActivityResult is called directly with REQUEST_FLAG_SETTINGS, RESULT_OK and
		// has_clear=true, and pause then resume follow. The lsv_context view next to the local
		// list must then be visible.
		activity.onActivityResult(Constants.REQUEST_FLAG_SETTINGS, Activity.RESULT_OK, new Intent().putExtra("has_clear", true));
		controller.pause().resume();
		assertEquals(View.VISIBLE, ((View) local.getParent()).findViewById(R.id.lsv_context).getVisibility());
	}

	@Test
	public void adRowDownloadsItsApkAfterTheNetworkCheck() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView hots = listOf(activity, MainActivity.TAB_HOTS);
		await(() -> hots.getAdapter().getCount() > 0);
		int row = 0;
		// Scans from row 0 until an Ad item is found. The first page must contain one, otherwise
		// getItem runs past the end and throws.
		while (!(hots.getAdapter().getItem(row) instanceof Ad)) {
			row++;
		}
		Ad ad = (Ad) hots.getAdapter().getItem(row);
		// on mobile data the tap asks first; the confirmed download lands in the app folder with a notification
		hots.getAdapter().getView(row, null, hots).findViewById(R.id.img_ad_view).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.download_ad_apk_tip), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The APK lands in the root directory as ad.app plus ".apk", so an app value "x" gives
		// x.apk. FLAG_AD_INSTALL_APP must then hold ad.app, and at least one notification must
		// exist.
		final File apk = new File(FileHelper.getRootDirectory(), ad.app + ".apk");
		await(() -> apk.isFile());
		assertEquals(ad.app, PrefsUtil.getStringPrefs(Constants.FLAG_AD_INSTALL_APP, ""));
		assertFalse(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}
}
