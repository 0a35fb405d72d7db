/*
 * Runs the topic screens against the server behind WithStandInServer. These are
 * TopicVideosActivity with its ranking and recommended pages, TopicLikePopupWindow, TopicsActivity
 * and a bare TopicRecomFragment. The tests check which page opens, the like icon and state,
 * paging, and survival across recreation. Liked state is kept in MyTopicDao and read back through
 * TopicLike. Tests that depend on it first wait out TopicLike's background refresh, then reset the
 * table. Helpers build topics, open the screen with a topic extra, read the like icon's resource,
 * find a pager page by fragment tag and read the topic of the next started screen.
 */
package com.belvilor.android.vertical_szhj.ui;

import static com.belvilor.android.vertical_szhj.ui.SearchScreensTest.more;
import static com.belvilor.android.vertical_szhj.ui.SearchScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.popwindow.TopicLikePopupWindow;
import com.belvilor.android.vertical_szhj.ui.adapters.LikeTopicsAdapter;
import com.belvilor.android.vertical_szhj.ui.adapters.TopicsAdapter;
import com.belvilor.android.vertical_szhj.ui.fragments.TopicOrdersBigModelFragment;
import com.belvilor.android.vertical_szhj.ui.fragments.TopicRecomBigModelFragment;
import com.belvilor.android.vertical_szhj.ui.fragments.TopicRecomFragment;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Topic screens: TopicVideosActivity, TopicLikePopupWindow and TopicsActivity against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicScreensTest extends WithStandInServer {

	/**
	 * A Topic with only cid and name filled in.
	 */
	private static Topic topic(String cid, String name) {
		Topic t = new Topic();
		t.cid = cid;
		t.name = name;
		return t;
	}

	private static TopicVideosActivity open(Topic topic) {
		// The topic is passed as the "topic" extra, the same key startedTopic reads back. setup()
		// takes the activity through create, start and resume.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TopicVideosActivity.class).putExtra("topic", topic);
		return Robolectric.buildActivity(TopicVideosActivity.class, i).setup().get();
	}

	private static int likeIcon(TopicVideosActivity a) {
		// getCreatedFromResId gives the drawable resource the image came from, so icons are
		// compared by resource id.
		return shadowOf(((ImageView) a.findViewById(R.id.img_title_like)).getDrawable()).getCreatedFromResId();
	}

	private static Object page(TopicVideosActivity a, int tab) {
		// This is the tag format FragmentPagerAdapter gives its pages, "android:switcher:<pager
		// id>:<position>". It finds the fragment for a tab and returns null for a page never
		// created.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
	}

	private static String startedTopic(BaseActivity a) {
		// Takes the next started intent off the queue and checks that it targets
		// TopicVideosActivity. It returns the cid of its topic extra; with no started intent, next
		// is null and the test fails with a NullPointerException.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TopicVideosActivity.class.getName(), next.getComponent().getClassName());
		return ((Topic) next.getSerializableExtra("topic")).cid;
	}

	/**
	 * Waits for the start-up refresh of the liked topics to end: it replaces the cached rows with
	 * the server's, so a row a test stores before then may go.
	 */
	private static void awaitLikedTopicsRefresh() throws InterruptedException {
		// Polls until no live thread has a stack frame whose class name starts with TopicLike's
		// name plus "$", as the names of nested and anonymous classes of TopicLike do.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(TopicLike.class.getName() + "$"))));
	}

	@Test
	public void unlikedTopicOpensOnRankingPagesAndLikes() throws Exception {
		awaitLikedTopicsRefresh();
		// The table is emptied only after the refresh, so the refresh cannot bring the topic back
		// and it starts unliked.
		MyTopicDao.getInstance().deleteAll(MyTopic.class);
		TopicVideosActivity a = open(topic("2001", "搞笑"));
		assertEquals(TopicVideosActivity.TAB_RANK, ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem());
		assertEquals(R.drawable.ic_title_like_sel, likeIcon(a));

		// 9 videos in the topic, 5 a page
		ListView rank = ((TopicOrdersBigModelFragment) page(a, TopicVideosActivity.TAB_RANK)).mListView;
		// more, from SearchScreensTest, asks for the next page. The count then reaches 9 because
		// the second page carries the remaining 4 rows.
		await(() -> rows(rank) == 5);
		more(rank);
		await(() -> rows(rank) == 9);

		// Liking needs no dialog: the icon and TopicLike's state change within this same call.
		a.findViewById(R.id.img_title_like).performClick();
		assertEquals(R.drawable.ic_big_liked, likeIcon(a));
		assertTrue(TopicLike.topicIsLiked("2001"));
	}

	@Test
	public void likedTopicOpensOnRecommendedPagesAndUnlikes() throws Exception {
		awaitLikedTopicsRefresh();
		MyTopicDao.getInstance().deleteAll(MyTopic.class);
		// Storing the MyTopic before opening makes the screen start on TAB_REC with the liked
		// icon.
		MyTopicDao.getInstance().saveOrUpdate(new MyTopic(topic("2001", "搞笑")));
		TopicVideosActivity a = open(topic("2001", "搞笑"));
		assertEquals(TopicVideosActivity.TAB_REC, ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem());
		assertEquals(R.drawable.ic_big_liked, likeIcon(a));

		ListView rec = ((TopicRecomBigModelFragment) page(a, TopicVideosActivity.TAB_REC)).mListView;
		await(() -> rows(rec) == 5);
		more(rec);
		await(() -> rows(rec) == 9);

		// unliking asks first
		a.findViewById(R.id.img_title_like).performClick();
		// The tap alone changes nothing. The topic stays liked until the dialog's positive button
		// is pressed.
		assertTrue(TopicLike.topicIsLiked("2001"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirmation before the icon and state are read.
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.ic_title_like_sel, likeIcon(a));
		assertFalse(TopicLike.topicIsLiked("2001"));

		// the floating mute button sits over the screen until it finishes
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_mute).getVisibility());
		a.finish();
		assertNull(a.findViewById(R.id.iv_mute));
	}

	@Test
	public void popupListsLikedAndRecommendedAndOpensTopicOrList() throws Exception {
		awaitLikedTopicsRefresh();
		MyTopicDao.getInstance().deleteAll(MyTopic.class);
		// One topic is liked, then the recommended-topic cache is refreshed and awaited, so the
		// popup has both a liked section and a recommended section.
		MyTopicDao.getInstance().saveOrUpdate(new MyTopic(topic("3001", "足球")));
		TopicLike.refreshTopicRecomCache();
		await(() -> !TopicLike.getCachedRecomTopics().isEmpty());
		TopicsActivity a = Robolectric.buildActivity(TopicsActivity.class).setup().get();
		TopicLikePopupWindow pw = new TopicLikePopupWindow(a);
		pw.showPopLikeListView(a.findViewById(R.id.title_bar));

		LikeTopicsAdapter adapter = pw.mPopupListView.mLikeTopicAdapter;
		// The liked topic 3001 must not appear again among the recommendations.
		assertEquals(1, adapter.getLikedList().size());
		assertFalse(adapter.getRecomList().isEmpty());
		for (Topic t : adapter.getRecomList()) {
			assertFalse(t.cid.equals("3001"));
		}
		// raw position 0 is the liked section's header
		pw.mPopupListView.mLikeTopicsListView.performItemClick(null, 1, 1);
		assertEquals("3001", startedTopic(a));

		// The popup is shown again before its footer is tapped; the footer opens the full
		// TopicsActivity list.
		pw.showPopLikeListView(a.findViewById(R.id.title_bar));
		pw.mPopupListView.mFooterView.performClick();
		assertEquals(TopicsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void allTopicsExpandAndOpen() throws Exception {
		TopicsActivity a = Robolectric.buildActivity(TopicsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.lv_topics);
		TopicsAdapter adapter = (TopicsAdapter) list.getAdapter();
		// Waits until the adapter holds the 5 top-level topics.
		await(() -> adapter.getCount() == 5);

		// the first topic has three children; a second tap folds them up
		list.performItemClick(null, 0, 0);
		assertEquals(8, adapter.getCount());
		// With the first topic open the count is 5 + 3 children = 8. Position 1 is now its first
		// child, whose cid is 1001.
		list.performItemClick(null, 1, 1);
		assertEquals("1001", startedTopic(a));
		list.performItemClick(null, 0, 0);
		assertEquals(5, adapter.getCount());
	}

	@Test
	public void topicPagesComeBackWhenTheScreenIsRecreated() throws Exception {
		MyTopicDao.getInstance().deleteAll(MyTopic.class);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TopicVideosActivity.class).putExtra("topic", topic("2001", "搞笑"));
		ActivityController<TopicVideosActivity> c = Robolectric.buildActivity(TopicVideosActivity.class, i).setup();
		// recreate() rebuilds the activity from saved state. The pager's fragments must come back
		// under the same tags, and the ranking list must still load its first 5 rows.
		c.recreate();
		ListView rank = ((TopicOrdersBigModelFragment) page(c.get(), TopicVideosActivity.TAB_RANK)).mListView;
		await(() -> rows(rank) == 5);
		// the first page asks the screen to play the ranking tab's current row
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		c.pause().stop().destroy();
	}

	@Test
	public void plainTopicListComesBackAfterRecreateAndPagesOnAfterAFailedPage() throws Exception {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		// The fragment is added under tag "t" and executePendingTransactions applies the commit at
		// once, so it exists before recreate saves the state.
		c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, TopicRecomFragment.getInstance(topic("2000", "娱乐")), "t").commit();
		c.get().getSupportFragmentManager().executePendingTransactions();
		c.recreate();
		// After recreate, the restored fragment is found by the same tag in the new activity.
		TopicRecomFragment f = (TopicRecomFragment) c.get().getSupportFragmentManager().findFragmentByTag("t");
		ListView list = (ListView) f.getView().findViewById(R.id.v_list);
		await(() -> rows(list) == 10);
		// With the proxy pointed at deadPort(), the next page request fails, and the footer
		// turning GONE marks the failed load as ended.
		proxyTo(deadPort());
		try {
			more(list);
			await(() -> list.findViewById(R.id.v_footer_content).getVisibility() == View.GONE);
		} finally {
			// The finally puts the proxy back on the server's port even when the wait throws, so
			// later requests reach the server.
			proxyTo(sServer.getPort());
		}
		// the list asks for more again: the topic's other 5 videos follow
		f.onMore();
		await(() -> rows(list) > 10);
		// Exactly 15 rows, 10 + 5: the failed attempt added no rows and the retry added its page
		// once.
		assertEquals(15, rows(list));
	}
}
