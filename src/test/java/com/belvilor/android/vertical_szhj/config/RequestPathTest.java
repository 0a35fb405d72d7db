/*
 * Builds request URLs with ParamBuilder and WaquAPI.parseGetUrl and reads the answers
 * synchronously through the network service. It also runs the feedback fetch task and flushes
 * Analytics. The Analytics test switches between the server's port and a dead one via proxyTo and
 * restores the server's port before returning, so later tests reach it.
 */
package com.belvilor.android.vertical_szhj.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.components.TopicLikeTest;
import com.belvilor.android.vertical_szhj.content.SearchContent;
import com.belvilor.android.vertical_szhj.feedback.FetchFeedbackInfoTask;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Request URLs built with ParamBuilder and WaquAPI.parseGetUrl, answered by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestPathTest extends WithStandInServer {

	@Test
	public void searchPagesWithEncodedKeyword() {
		// Parameters appear in append order, and the keyword is percent-encoded as UTF-8, which
		// the URL suffix check pins down.
		ParamBuilder pb = new ParamBuilder();
		pb.append("size", 2);
		pb.append("start", 0);
		pb.append("q", "美食");
		String url = WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.SEARCH_VIDEOS);
		assertTrue(url, url.endsWith("s.json?size=2&start=0&q=%E7%BE%8E%E9%A3%9F"));
		SearchContent first = JsonUtil.fromJson(ServiceManager.getNetworkService().getSync(url), SearchContent.class);
		assertEquals(2, first.datas.size());
		assertEquals(2, first.last_pos);
		assertFalse(first.topics.isEmpty());

		pb = new ParamBuilder();
		pb.append("size", 2);
		// The second page starts at the first page's last_pos of 2 and must share no wid with the
		// first page's two videos.
		pb.append("start", first.last_pos);
		pb.append("q", "美食");
		SearchContent next = JsonUtil.fromJson(ServiceManager.getNetworkService()
				.getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.SEARCH_VIDEOS)), SearchContent.class);
		assertFalse(next.datas.isEmpty());
		for (Video v : next.datas) {
			assertFalse(v.wid.equals(first.datas.get(0).wid) || v.wid.equals(first.datas.get(1).wid));
		}
	}

	@Test
	public void feedbackCountFetchesPresetOncePerDay() throws Exception {
		FetchFeedbackInfoTask task = new FetchFeedbackInfoTask();
		task.execute();
		await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// After the task finishes, the sync-time pref holds today's DateUtil.getYearConcatDay()
		// key and the fetched info contains appPreset.
		assertEquals(DateUtil.getYearConcatDay(), PrefsUtil.getStringPrefs("fb_info_synch_time", ""));
		assertTrue(PrefsUtil.getStringPrefs("flag_fetch_feedback_info", "").contains("appPreset"));
	}

	@Test
	public void eventsStayUntilTheLogServerTookThem() throws Exception {
		Analytics.getInstance().event("ltc", "tid:t1");
		// One queued event: flushes to a closed port return false and keep it, a flush to the
		// server returns true, and a later flush to the closed port still succeeds because nothing
		// is queued.
		int closed = deadPort();
		proxyTo(closed);
		assertFalse(Analytics.getInstance().flush());
		// still held after the failed attempt
		assertFalse(Analytics.getInstance().flush());
		proxyTo(sServer.getPort());
		assertTrue(Analytics.getInstance().flush());
		// nothing left: no request is needed, so a dead log server does not matter
		proxyTo(closed);
		assertTrue(Analytics.getInstance().flush());
		proxyTo(sServer.getPort());
	}
}
