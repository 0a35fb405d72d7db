/*
 * Exercises the shared widgets inside real activities and checks their views and state. The
 * widgets are TabPageIndicator, SlipButton, the recommended tab of MainActivity, the title bar
 * popups and TopicVideoListAdapter rows. Asynchronous loads are waited on with await, and network
 * failure is made with proxyTo(deadPort()) and a null active network. Each failure is undone in a
 * finally block so later tests reach the server. The recommended fragment is looked up by its
 * pager tag, and its rows are read from the adapter wrapped inside HeaderViewListAdapter.
 */
package com.belvilor.android.vertical_szhj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.ui.adapters.AbsListAdapter;
import com.belvilor.android.vertical_szhj.ui.adapters.TopicVideoListAdapter;
import com.belvilor.android.vertical_szhj.ui.fragments.RecomFragment;
import com.belvilor.android.vertical_szhj.ui.widget.SlipButton;
import com.belvilor.android.vertical_szhj.ui.widget.pageslipindicator.TabPageIndicator;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base widgets as the screens use them: the tab strip, the home recommended tab's
 * load states, the title bar's popups with the sectioned topic list, and list dates.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseWidgetsTest extends WithStandInServer {

	private static View recomPage(MainActivity a) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// this finds the fragment at MainActivity.TAB_RECOM.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainActivity.TAB_RECOM);
		return f.getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void tabStripFollowsPager() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPager pager = new ViewPager(a);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() { return 3; }
			public boolean isViewFromObject(View v, Object o) { return v == o; }
			public Object instantiateItem(ViewGroup c, int p) { View v = new View(a); c.addView(v); return v; }
			public void destroyItem(ViewGroup c, int p, Object o) { c.removeView((View) o); }
		});
		TabPageIndicator strip = new TabPageIndicator(a);
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(strip);
		root.addView(pager);
		a.setContentView(root);
		// Idling the main looper after initData lets layout and posted work run before widths are
		// read.
		strip.setViewPager(pager);
		int[] selected = {-1};
		strip.setPageViewChangeListener(p -> selected[0] = p);
		strip.initData(new String[] {"热门", "推荐", "本地"});
		shadowOf(Looper.getMainLooper()).idle();

		View bar = strip.findViewById(R.id.indicatorView);
		int tab = strip.findViewWithTag(0).getLayoutParams().width;
		// The indicator bar spans all tabs, so with 3 tabs of equal width it is 3 × tab wide.
		assertEquals(3 * tab, bar.getWidth());
		float[] left = {-1};
		Canvas rec = new Canvas() {
			@Override
			public void drawRect(float l, float t, float r, float b, Paint p) { left[0] = l; }
		};
		// The drawing Canvas records drawRect's left edge: position 1 plus offset 0.5 must give
		// 1.5 × tab.
		strip.onPageScrolled(1, 0.5f, 0);
		bar.draw(rec);
		assertEquals(1.5f * tab, left[0], 0.01f);

		// A tab click must move the pager, call the listener with 2, and move the selected state
		// from tab 0 to tab 2.
		strip.findViewWithTag(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, selected[0]);
		assertTrue(strip.findViewWithTag(2).findViewById(R.id.tv_tab_name).isSelected());
		assertFalse(strip.findViewWithTag(0).findViewById(R.id.tv_tab_name).isSelected());

		// A count of 4 shows as "4" on tab 2, and a count of 0 hides the tip with GONE.
		strip.setCompoundRightTip(4, 2);
		assertEquals("4", text(strip.findViewWithTag(2), R.id.tv_tab_tip));
		strip.setCompoundRightTip(0, 2);
		assertEquals(View.GONE, strip.findViewWithTag(2).findViewById(R.id.tv_tab_tip).getVisibility());
	}

	@Test
	public void tabStripMovesBackOnASwipeBackAfterSwipesForward() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TabPageIndicator strip = new TabPageIndicator(a);
		a.setContentView(strip);
		strip.setViewPager(new ViewPager(a));
		strip.initData(new String[] {"1", "2", "3", "4", "5", "6", "7"});
		shadowOf(Looper.getMainLooper()).idle();
		View bar = strip.findViewById(R.id.hor_scroll_view);
		// swipes from page 0 to page 4, each reported as a pager does: dragged, selected, settled
		for (int p = 0; p < 4; p++) {
			strip.onPageScrolled(p, 0.5f, 0);
			strip.onPageSelected(p + 1);
			strip.onPageScrolled(p, 0.9f, 0);
			strip.onPageScrolled(p + 1, 0, 0);
		}
		// Each pass reports a swipe from p to p+1 as dragged, selected, then settled at offset 0,
		// ending on page 4. Reporting position 3 at offset 0.9 afterwards starts a swipe back, and
		// the horizontal scroll must drop below x.
		int x = bar.getScrollX();
		// the swipe back starts with page 3 almost out of view
		strip.onPageScrolled(3, 0.9f, 0);
		assertTrue(bar.getScrollX() + " after " + x, bar.getScrollX() < x);
	}

	@Test
	public void cancelledTouchLeavesTheSwitchAsItWas() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SlipButton sb = new SlipButton(a);
		sb.setChecked(true);
		List<Boolean> told = new ArrayList<Boolean>();
		sb.setOnChangedListener((v, checked) -> told.add(checked));
		// DOWN then CANCEL on a checked switch must not report false to the listener or leave it
		// unchecked.
		sb.onTouch(sb, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		sb.onTouch(sb, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertFalse(told.contains(false));
		assertTrue(sb.getCurrentState());
	}

	@Test
	public void recomShowsEmptyWhenEveryVideoWasSeen() throws Exception {
		StringBuilder all = new StringBuilder();
		// Collects every wid in the server's data file and stores them joined with "~" after each,
		// such as "a~b~". With all of them in that pref, the recommended tab must end on the empty
		// status text.
		Matcher m = Pattern.compile("\"wid\"\\s*:\\s*\"(\\w+)\"").matcher(new String(Files.readAllBytes(Paths.get("stubs/server/data/data.json")), "UTF-8"));
		while (m.find()) {
			all.append(m.group(1)).append("~");
		}
		PrefsUtil.saveStringPrefs("flag_latest_recom_wids", all.toString());
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View status = recomPage(a).findViewById(R.id.lsv_context);
		await(() -> status.getVisibility() == View.VISIBLE && text(status, R.id.tv_load_status).equals(a.getString(R.string.load_status_empty)));
	}

	@Test
	public void recomNetErrorRetriesOnTap() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online NetworkInfo is saved so it can be restored before the retry tap.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		proxyTo(deadPort());
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			View page = recomPage(a);
			View status = page.findViewById(R.id.lsv_context);
			await(() -> text(status, R.id.tv_load_status).equals(a.getString(R.string.load_status_net_error)));
			assertEquals(View.VISIBLE, status.getVisibility());

			proxyTo(sServer.getPort());
			shadowOf(cm).setActiveNetworkInfo(online);
			status.performClick();
			ListView list = (ListView) page.findViewById(R.id.video_list);
			await(() -> status.getVisibility() == View.GONE);
			List<?> rows = ((AbsListAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getList();
			// After the tap the status view hides and the list holds 5 Video rows; only Video
			// instances are counted, so other row types are ignored.
			assertEquals(5, rows.stream().filter(o -> o instanceof Video).count());
		} finally {
			proxyTo(sServer.getPort());
		}
	}

	@Test
	public void recomPageAfterAFailedOneIsTheNextPage() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecomFragment f = (RecomFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainActivity.TAB_RECOM);
		// rows is the adapter's live list, so the awaits below see items appended by later loads.
		List<?> rows = ((AbsListAdapter<?>) ((HeaderViewListAdapter) f.mListView.getAdapter()).getWrappedAdapter()).getList();
		await(() -> !rows.isEmpty());
		View footer = f.mListView.findViewById(R.id.v_footer_content);
		// A footer tap while the port is dead must end with the footer hidden.
		proxyTo(deadPort());
		try {
			footer.performClick();
			await(() -> footer.getVisibility() == View.GONE);
		} finally {
			proxyTo(sServer.getPort());
		}
		// the list asks for more again
		f.onMore();
		await(() -> rows.stream().filter(o -> o instanceof Video).count() == 10);
		// After onMore the list holds 10 videos with 10 distinct wids, so the failed request
		// neither repeated nor skipped a page.
		assertEquals(10, rows.stream().filter(o -> o instanceof Video).map(o -> ((Video) o).wid).distinct().count());
	}

	@Test
	public void titleBarPopupsOpenTopicsAndMenu() throws Exception {
		// the start-up refresh of the recommended topics ends before the test's own cache goes in
		await(() -> !TopicLike.getCachedRecomTopics().isEmpty());
		// Overwrites the cached recommendations with two topics, c1 and c2, after the start-up
		// refresh has finished.
		PrefsUtil.saveBooleanPrefs("flag_has_more_topic", true);
		PrefsUtil.saveStringPrefs(TopicLike.TOPIC_RECOM_CACHE_KEY, "{\"datas\":[{\"cid\":\"c1\",\"name\":\"A\"},{\"cid\":\"c2\",\"name\":\"B\"}]}");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View like = a.findViewById(R.id.img_title_like);
		like.performClick();
		assertTrue(like.isSelected());

		// no liked topics: 0 empty liked header, 1 recommended header, 2 c1, 3 c2
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView topics = (ListView) pw.getContentView().findViewById(R.id.lv_like_topic);
		// Row 1 is a header, so clicking it starts nothing, while row 3 opens c2 passed as the
		// "topic" extra; closing the popup deselects the like icon.
		assertEquals(4, topics.getAdapter().getCount());
		topics.performItemClick(null, 1, 1);
		assertNull(shadowOf(a).getNextStartedActivity());
		topics.performItemClick(null, 3, 3);
		assertEquals("c2", ((Topic) shadowOf(a).getNextStartedActivity().getSerializableExtra("topic")).cid);
		assertFalse(like.isSelected());

		View menu = a.findViewById(R.id.img_title_menu);
		menu.performClick();
		// The menu popup's history row starts HistoryActivity and deselects the menu icon.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.v_history).performClick();
		assertEquals(HistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(menu.isSelected());

		// the home screen has no way back
		a.findViewById(R.id.v_title_back).performClick();
		assertFalse(a.isFinishing());
	}

	@Test
	public void rowShowsAgeAndOfflineTimeLeft() throws Exception {
		long now = System.currentTimeMillis();
		ScanVideo v = new ScanVideo();
		v.wid = "vd900001";
		v.title = "t";
		// Created 3 h 1 min ago, so the age text must show 3 hours.
		v.createTime = now - 3 * 3600000L - 60000L;
		File seg = new File(FileHelper.getOfflineDir(), "vd900001/0.mp4");
		seg.getParentFile().mkdirs();
		seg.createNewFile();
		OfflineVideo ov = new OfflineVideo(v);
		// Updated 23 h ago with a 72 h expiry leaves 49 h; the expected 2 days means the part day
		// is dropped, not rounded up.
		ov.updateTime = now - 24 * 3600000L + 3600000L;
		OfflineVideoDao.getInstance().save(ov);
		PrefsUtil.saveLongPrefs("flag_offline_expire", 3 * 24 * 3600000L);

		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TopicVideoListAdapter adapter = new TopicVideoListAdapter(a, "pto");
		List<ScanVideo> list = new ArrayList<ScanVideo>();
		list.add(v);
		adapter.setList(list);
		ListView lv = new ListView(a);
		adapter.setAbsView(lv);
		// The segment file made above places the offline copy on disk, which the offline text is
		// expected to reflect.
		View row = adapter.getView(0, null, lv);
		assertEquals("3小时前", text(row, R.id.tv_pub_time));
		assertEquals("已离线，2天后过期", text(row, R.id.tv_offline));
	}
}
