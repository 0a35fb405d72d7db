/*
 * Drives the search screen and the results screen against the base class's server: hot keywords,
 * suggestions from saved history, the empty-keyword hint, saving and clearing history, the topic
 * strip filter and paging. A search on SearchActivity is checked through the next started intent
 * and its "keyword" extra, and SearchResultActivity is built directly from such an intent by
 * results. The results list is wrapped in a HeaderViewListAdapter, so rows counts data rows
 * through the wrapped adapter and more reaches the footer as the wrapper's last position. Counts
 * such as six hot entries and ten or eleven rows per page come from the server's data.
 */
package com.belvilor.android.vertical_szhj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.SearchHistoryDao;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.extendviews.SearchHistoryView;
import com.belvilor.android.vertical_szhj.ui.extendviews.SearchTitleView;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Searching through SearchActivity and SearchResultActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest extends WithStandInServer {

	/** Rows of a list made of a footer list (ScrollOverListView). */
	static int rows(ListView list) {
		// The wrapped count leaves out header and footer views; the cast throws if the list has no
		// wrapper.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Taps the "more" footer, as scrolling to the end does. */
	static void more(ListView list) {
		// The footer is the wrapper's last position, count minus 1; a fresh view is built for it
		// and its v_footer_content clicked.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.v_footer_content).performClick();
	}

	private static String nextKeyword(SearchActivity a) {
		// Each call takes the next started intent, so two searches must be read in order; the
		// keyword is read only after the target is confirmed as SearchResultActivity.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("keyword");
	}

	@Test
	public void hotsSuggestionsAndTaps() throws Exception {
		// The saved keyword makes the history area visible and later becomes the first suggestion
		// for the text it contains.
		SearchHistoryDao.getInstance().save("足球赛");
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		await(() -> a.findViewById(R.id.v_hot_area).getVisibility() == View.VISIBLE);
		LinearLayout hots = (LinearLayout) a.findViewById(R.id.v_search_hot);
		assertEquals(6, hots.getChildCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.v_history_area).getVisibility());

		// saved keywords holding the text come first, then the server's suggestions
		SearchTitleView title = (SearchTitleView) a.findViewById(R.id.v_search_title);
		title.mKeywordEdit.setText("足球");
		await(() -> title.mListArea.getVisibility() == View.VISIBLE);
		assertEquals("足球赛", title.mSearchAdapter.getItem(0).keyword);
		assertEquals("足球", title.mSearchAdapter.getItem(1).keyword);
		// Position 1 is the server's suggestion, which is the keyword sent to the results screen.
		title.mSearchTipListView.performItemClick(null, 1, 1);
		assertEquals("足球", nextKeyword(a));

		// back first closes the suggestions
		a.onBackPressed();
		assertEquals(View.GONE, title.mListArea.getVisibility());
		assertTrue(!a.isFinishing());

		// A hot entry is a TextView whose own text is the keyword sent.
		hots.getChildAt(0).performClick();
		assertEquals(((TextView) hots.getChildAt(0)).getText().toString(), nextKeyword(a));
	}

	@Test
	public void emptyKeywordHintsAndKeywordIsSaved() throws Exception {
		SearchHistoryDao dao = SearchHistoryDao.getInstance();
		// Stored history is cleared first so the history area starts hidden.
		dao.deleteAll(SearchHistory.class);
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity a = c.get();
		SearchTitleView title = (SearchTitleView) a.findViewById(R.id.v_search_title);
		assertEquals(View.GONE, a.findViewById(R.id.v_history_area).getVisibility());

		// With an empty field the search button shows the search_search_tips toast and starts
		// nothing.
		title.mSearchActionBtn.performClick();
		assertEquals(a.getString(R.string.search_search_tips), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		title.mKeywordEdit.setText("美食");
		// The IME search action acts like the button and also saves the keyword as the first
		// stored entry.
		title.mKeywordEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("美食", nextKeyword(a));
		assertEquals("美食", dao.getAll(SearchHistory.class).get(0).keyword);

		// back from the results the history shows; its last row clears it
		c.pause().resume();
		SearchHistoryView history = (SearchHistoryView) a.findViewById(R.id.v_search_history);
		assertEquals(View.VISIBLE, a.findViewById(R.id.v_history_area).getVisibility());
		assertEquals("美食", ((TextView) history.getChildAt(0)).getText().toString());
		// The history view's last child is the clear entry; clicking it hides the area and empties
		// the table.
		history.getChildAt(history.getChildCount() - 1).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.v_history_area).getVisibility());
		assertTrue(dao.getAll(SearchHistory.class).isEmpty());
	}

	private static SearchResultActivity results(String keyword) {
		// Carries only the "keyword" extra, the same one SearchActivity's intents hold.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("keyword", keyword);
		return Robolectric.buildActivity(SearchResultActivity.class, i).setup().get();
	}

	@Test
	public void topicStripFiltersAndResultPlays() throws Exception {
		SearchResultActivity a = results("搞笑");
		ListView list = (ListView) a.findViewById(R.id.sov_list);
		// 9 videos and the page's ad
		await(() -> rows(list) == 10);
		// The strip is the first child of h_list_view; entry 0 is the "all" label and entry 1 the
		// first topic.
		LinearLayout strip = (LinearLayout) ((ViewGroup) a.findViewById(R.id.h_list_view)).getChildAt(0);
		assertEquals(a.getString(R.string.app_all), ((TextView) strip.getChildAt(0)).getText().toString());
		assertEquals("宠物", ((TextView) strip.getChildAt(1)).getText().toString());

		strip.getChildAt(1).performClick();
		// Choosing the topic must cut the list to 4 rows, mark the entry selected and show
		// v_topic_view.
		await(() -> rows(list) == 4);
		assertTrue(strip.getChildAt(1).isSelected());
		assertEquals(View.VISIBLE, a.findViewById(R.id.v_topic_view).getVisibility());
		// the topic's three videos were all; its next page brings nothing unfiltered
		more(list);
		// The footer's progress bar hides when the page request ends, and only then is the count
		// checked to still be 4.
		View progress = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.pb_footer);
		await(() -> progress.getVisibility() == View.GONE);
		assertEquals(4, rows(list));

		// Choosing "all" restores the 10 rows and hides the topic view again.
		strip.getChildAt(0).performClick();
		await(() -> rows(list) == 10);
		assertEquals(View.GONE, a.findViewById(R.id.v_topic_view).getVisibility());

		// A tap on row 0 must start PlayActivity.
		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
	}

	@Test
	public void resultsPageOnScroll() throws Exception {
		// no keyword of the stand-in's data has more than one page; an empty q matches every video
		SearchResultActivity a = results("");
		ListView list = (ListView) a.findViewById(R.id.sov_list);
		// Each page gives 11 rows, so one more call doubles the count to 22, and wrapper position
		// 11 must be a Video rather than a footer.
		await(() -> rows(list) == 11);
		more(list);
		await(() -> rows(list) == 22);
		assertTrue(((HeaderViewListAdapter) list.getAdapter()).getItem(11) instanceof Video);
	}
}
