package com.belvilor.android.vertical_szhj.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Topic like / unlike through TopicLike against the stand-in server, and its two caches.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicLikeTest extends WithStandInServer {

	private static boolean contains(List<Topic> topics, String cid) {
		for (int i = 0; topics != null && i < topics.size(); i++) {
			if (topics.get(i).cid.equals(cid)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void likeThenUnlikeRoundTrip() throws Exception {
		TopicLike.refreshTopicRecomCache();
		await(() -> !TopicLike.getCachedRecomTopics().isEmpty());
		final String cid = TopicLike.getCachedRecomTopics().get(0).cid;
		assertFalse(TopicLike.topicIsLiked(cid));

		TopicLike.doLike(cid, false);
		// the POST succeeded and the liked-topic cache was refreshed from the server's GET
		await(() -> TopicLike.topicIsLiked(cid));
		assertTrue(contains(TopicLike.getLikeTopics(), cid));

		// a minute later the application handler (message 10000) refreshes the recommendations,
		// which no longer hold the liked topic
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		await(() -> !contains(TopicLike.getCachedRecomTopics(), cid));

		TopicLike.doUnlike(cid, false);
		await(() -> !contains(TopicLike.getLikeTopics(), cid));
		// and the refresh after the unlike drops it from the liked-topic cache
		await(() -> !TopicLike.topicIsLiked(cid));
	}

	@Test
	public void badCachedRecommendationsGiveAnEmptyList() throws Exception {
		// the start-up refresh of the recommended topics ends before the test's own cache goes in
		await(() -> !TopicLike.getCachedRecomTopics().isEmpty());
		PrefsUtil.saveStringPrefs(TopicLike.TOPIC_RECOM_CACHE_KEY, "<html>502 Bad Gateway</html>");
		assertTrue(TopicLike.getCachedRecomTopics().isEmpty());
		PrefsUtil.saveStringPrefs(TopicLike.TOPIC_RECOM_CACHE_KEY, "{\"datas\":");
		assertTrue(TopicLike.getCachedRecomTopics().isEmpty());
	}
}
