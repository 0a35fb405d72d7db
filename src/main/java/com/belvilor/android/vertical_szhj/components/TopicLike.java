/*
 * Sends like, unlike and hate actions for a topic to the server and keeps two local caches: liked
 * topics in a database table and the raw recommended-topics JSON in preferences. The public async
 * wrappers run the blocking request on an AsyncTask. After a like or unlike succeeds, they refresh
 * the liked cache, reschedule a delayed change message on the application handler and log an
 * analytics event. Reads come from the database or preferences through getTopics, which parses
 * JSON and stamps every topic's liked flag.
 */
package com.belvilor.android.vertical_szhj.components;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.vertical_szhj.WaquApplication;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.TopicContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicLike {

	/**
	 * These codes are sent as the decimal text of the "action" parameter, so ACTION_HATE goes out
	 * as "-1".
	 */
	public static final int ACTION_UNLIKE = 0;

	public static final int ACTION_LIKE = 1;

	public static final int ACTION_HATE = -1;

	/**
	 * Preferences key for the raw recommendation response. refreshTopicRecomCache writes it and
	 * getCachedRecomTopics parses it.
	 */
	public static final String TOPIC_RECOM_CACHE_KEY = "TOPIC_RECOM_CACHE_KEY";

	/**
	 * Builds the form parameters: sid (device MAC), cid and action. It POSTs them to TOPIC_LIKE,
	 * the same URL that getOriginalLikeTopics reads with GET, and returns the raw response body.
	 */
	private static String doAction(int action, String cid){
		Map<String,String> params = new HashMap<String, String>();
		params.put("sid", DeviceUtil.getMacAddress());
		params.put("cid", cid);
		params.put("action", action+"");

		//最新推荐话题时间戳
		if (action == ACTION_HATE) {
			// Only hate sends "start", taken from the stored latest-recommendation timestamp. It
			// falls back to an empty value when that preference is unset.
			params.put("start", PrefsUtil.getStringPrefs(Constants.FLAG_RECOM_LAST_POST,""));
		}

		HttpRequester requester = new HttpRequester();
		requester.setParams(params);
		return ServiceManager.getNetworkService().post(WaquAPI.TOPIC_LIKE, requester);
	}

	/**
	 * 获取用户喜欢的话题原始数据
	 * @return
	 */
	private static String getOriginalLikeTopics() {
		ParamBuilder pb = new ParamBuilder();
		// The ParamBuilder is sent with nothing appended here, so the query holds only what
		// ParamBuilder itself supplies.
		String url = WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.TOPIC_LIKE);
		return ServiceManager.getNetworkService().getSync(url);
	}

	/**
	 * 获取用户推荐的话题原始数据
	 * @return
	 */
	private static String getOriginalRecomTopics() {
		ParamBuilder pb = new ParamBuilder();
		// Asks for 20 recommended topics per fetch.
		pb.append("size", 20);
		String url = WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.TOPIC_RECOM);
		return ServiceManager.getNetworkService().getSync(url);
	}

	/**
	 * 同步喜欢该话题
	 * @param cid -- 话题id
	 * @return
	 */
	private static boolean doLikeSync(String cid) {
		String result = doAction(ACTION_LIKE, cid);
		// Success is judged by text, not by parsed JSON: any non-empty body containing "true"
		// anywhere counts; an empty or null body is a failure.
		if(!TextUtils.isEmpty(result) && result.contains("true")) {
			return true;
		}
		return false;
	}

	/**
	 * 喜欢该话题
	 * @param cid
	 */
	public static void doLike(final String cid, final boolean showTip) {

		// The blocking request runs in doInBackground. onPostExecute then runs on the main thread,
		// where the toast and handler calls are made.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return doLikeSync(cid);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					if (showTip) {
						CommonUtil.showToast(WaquApplication.getInstance(), "喜欢成功", Toast.LENGTH_SHORT);
					}
					refreshTopicLikeCache();
					// Removing first keeps at most one pending MSG_TOPIC_LIKE_CHANGED, so a burst of
					// likes or unlikes fires it once, 60 s after the last success.
					WaquApplication.getInstance().mHandler.removeMessages(WaquApplication.MSG_TOPIC_LIKE_CHANGED);
					WaquApplication.getInstance().mHandler.sendEmptyMessageDelayed(WaquApplication.MSG_TOPIC_LIKE_CHANGED, 60000L);
					// Logged only when the server reports success, tagged with the topic id.
					Analytics.getInstance().event("ltc", "tid:" + cid);
				}
			}
		}.execute();
	}

	public static void doLike(String cid){
		doLike(cid, true);
	}

	/**
	 * Likes each topic one after another on a single background task and ignores each result.
	 * Because the task always returns true, the cache is refreshed once at the end even if every
	 * request failed. A null or empty list starts no task.
	 */
	public static void doLikeList(final List<Topic> list) {
		if(!CommonUtil.isEmpty(list)) {
			new AsyncTask<Void, Void, Boolean>(){
				@Override
				protected Boolean doInBackground(Void... params) {
					for(int i = 0; i < list.size(); i++) {
						doLikeSync(list.get(i).cid);
					}
					return true;
				}
				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						refreshTopicLikeCache();
					}
				}
			}.execute();
		}
	}

	/**
	 * 取消喜欢
	 * @param cid
	 */
	public static void doUnlike(final String cid, final boolean showTip) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return doUnLikeSync(cid);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					if (showTip) {
						CommonUtil.showToast(WaquApplication.getInstance(), "取消喜欢成功", Toast.LENGTH_SHORT);
					}
					refreshTopicLikeCache();
					// Same debounce as doLike: likes and unlikes share one pending change message.
					WaquApplication.getInstance().mHandler.removeMessages(WaquApplication.MSG_TOPIC_LIKE_CHANGED);
					WaquApplication.getInstance().mHandler.sendEmptyMessageDelayed(WaquApplication.MSG_TOPIC_LIKE_CHANGED, 60000L);
					Analytics.getInstance().event("ultc", "tid:" + cid);
				}
			}
		}.execute();
	}

	public static void doUnlike(String cid){
		doUnlike(cid, true);
	}

	/**
	 * 同步取消喜欢此话题
	 * @param cid
	 */
	private static boolean doUnLikeSync(String cid) {
		String result = doAction(ACTION_UNLIKE, cid);
		if(!TextUtils.isEmpty(result) && result.contains("true")) {
			return true;
		}
		return false;
	}


	/**
	 * 同步不喜欢此话题
	 * @param cid
	 * @return
	 */
	private static boolean doHateSync(String cid) {
		String result = doAction(ACTION_HATE, cid);
		if(!TextUtils.isEmpty(result) && result.contains("true")) {
			return true;
		}
		return false;
	}

	/**
	 * 不喜欢此话题
	 * @param cid
	 */
	public static void doHate(final String cid, final boolean showTip) {
		// Unlike like and unlike, a successful hate only shows the toast. It leaves the liked
		// cache, the change message and analytics untouched.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return doHateSync(cid);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (result && showTip) {
					CommonUtil.showToast(WaquApplication.getInstance(), "不喜欢成功", Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	public static void doHate(String cid){
		doHate(cid, true);
	}

	/**
	 * 更新喜欢的话题缓存
	 */
	public static void refreshTopicLikeCache() {
		// Runs a blocking fetch on a new thread. Any answer replaces the cached rows, so topics
		// unliked since drop out; a failed fetch leaves the cache as it was.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = getOriginalLikeTopics();
				if (!StringUtil.isNull(result)) {
					// If the body parses to no topics (bad JSON or an empty datas list), the table
					// stays empty after this delete.
					MyTopicDao.getInstance().deleteAll(MyTopic.class);
				}
				List<Topic> list = getTopics(result, true);
				if (!CommonUtil.isEmpty(list)) {
					for (int i = 0; i < list.size(); i++) {
						// Each topic was marked liked = true by getTopics before it is wrapped and
						// saved.
						MyTopic myTopic = new MyTopic(list.get(i));
						MyTopicDao.getInstance().saveOrUpdate(myTopic);
					}
				}
			}
		}).start();
	}

	/**
	 * 更新推荐话题缓存
	 */
	public static void refreshTopicRecomCache() {
		// Stores the raw response rather than parsed topics. Callers parse it later through
		// getCachedRecomTopics.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = getOriginalRecomTopics();
				if(!StringUtil.isNull(result)) {
					PrefsUtil.saveStringPrefs(TOPIC_RECOM_CACHE_KEY, result);
					// The has-more flag is false only when the body contains the exact text
					// "datas":[] with no spaces. For example, {"datas":[]} gives false, while
					// "datas": [] would still give true.
					PrefsUtil.saveBooleanPrefs(Constants.FLAG_HAS_MORE_TOPIC, !result.contains("\"datas\":[]"));
				}
			}
		}).start();
	}

	/**
	 * 获取用户喜欢话题列表
	 * @return
	 */
	public static List<Topic> getLikeTopics() {
		// Makes a blocking network call, so callers must be off the main thread. It returns null
		// when the request fails or yields no topics.
		String result = getOriginalLikeTopics();
		return getTopics(result, true);
	}

	/**
	 * 从数据库获取缓存的喜欢的话题
	 * @return
	 */
	public static List<Topic> getCachedLikeTopics() {
		List<MyTopic> list = MyTopicDao.getInstance().getAll(MyTopic.class);
		List<Topic> result = new ArrayList<Topic>();
		if (!CommonUtil.isEmpty(list)) {
			// Walks the DAO rows from last to first, so the result reverses getAll's order. It is
			// never null; it is empty when no rows are stored.
			for (int i = list.size() - 1; i >=0; i--) {
				result.add(MyTopic2Topic(list.get(i)));
			}
		}
		return result;
	}

	/**
	 * 获取缓存在本地的推荐话题
	 * @return
	 */
	public static List<Topic> getCachedRecomTopics() {
		String result = PrefsUtil.getStringPrefs(TOPIC_RECOM_CACHE_KEY, "");
		List<Topic> topics = getTopics(result, false);
		// getTopics returns null for missing, unparseable or empty data; callers here always get a
		// list.
		if (topics == null) {
			topics = new ArrayList<Topic>();
		}
		return topics;
	}

	/**
	 * 判断话题是否被喜欢
	 * @param cid
	 * @return
	 */
	public static boolean topicIsLiked(String cid) {
		// Reads the whole table on every call. It returns false for an empty cache or when no cid
		// matches.
		List<Topic> list = getCachedLikeTopics();
		boolean flag = false;
		for (int i=0;list != null && i<list.size(); i++) {
			if (list.get(i).cid.equals(cid)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 从数据中获取话题
	 * @param topicStr
	 * @param liked 所有话题的喜欢标记都设为此值
	 * @return
	 */
	private static List<Topic> getTopics(String topicStr, boolean liked) {
		// Returns null, never an empty list, when parsing fails or datas is empty. Otherwise it
		// sets liked on every parsed topic in place and returns content.datas itself.
		TopicContent content = JsonUtil.fromJson(topicStr, TopicContent.class);
		List<Topic> t = null;
		if (content != null && !CommonUtil.isEmpty(content.datas)) {
			for (Topic data : content.datas) {
				data.liked = liked;
			}
			t = content.datas;
		}
		return t;
	}

	/**
	 * Copies only these six fields; every other Topic field keeps its default value.
	 */
	public static Topic MyTopic2Topic(MyTopic t) {
		Topic topic = new Topic();
		topic.videoCount = t.videoCount;
		topic.name = t.name;
		topic.lastUpdate = t.lastUpdate;
		topic.cid = t.cid;
		topic.likeCount = t.likeCount;
		topic.liked = t.liked;
		return topic;
	}
}
