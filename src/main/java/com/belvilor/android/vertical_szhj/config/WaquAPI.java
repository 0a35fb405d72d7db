/*
 * Defines the server and image endpoint URLs, each built once at class load from HOST, IMGHOST and
 * Config.CLIENT_TAG. It also has two helpers: one builds a video thumbnail URL from its id, and
 * one appends name/value pairs as a GET query string to a path.
 */
package com.belvilor.android.vertical_szhj.config;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class WaquAPI {

	public static final String HOST = "http://host.example/";
	public static final String IMGHOST = "http://img.host.example/";

	public static final String UPDATE_URL = "http://appupdate.host.example/m/and";
	public static final String FEEDBACK = "http://feedback.host.example/send.json";
	public static final String FEEDBACK_SESSION = "http://feedback.host.example/user_msg.json";
	public static final String POLLING_MSG = "http://feedback.host.example/lm.json";
	public static final String FETCH_FEEDBACK_INFO = "http://feedback.host.example/fetch_new_count.json";
	public static final String HARDWARE_DECODER_LIST = "http://host.example/m/hwinfo/hw_acc_white_list";

	public static final String NEW_VIDEOS = HOST + "v2.1/m/and/v/" + Config.CLIENT_TAG + "/nv.json";
	public static final String PREVIOUS_VIDEOS = HOST + "v2.1/m/and/v/" + Config.CLIENT_TAG + "/pv.json";

	public static final String SEARCH_VIDEOS = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/s.json";
	/**
	 * The %s is filled in later, for example by String.format with a topic id.
	 */
	public static final String TOPIC_VIDEOS = HOST + "v2.1/m/and/c/" + Config.CLIENT_TAG + "/%s.json";
	public static final String TOPIC_RANKINGS = HOST + "v2.1/m/and/" + Config.CLIENT_TAG + "/rankings.json";
	public static final String HOTS_TOPICS = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/hotTopics.json";
	public static final String HOTS_QUERY = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/hq.json";
	public static final String TOPIC_LIKE = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/like.json";
	public static final String TOPIC_RECOM = HOST + "v2.1/m/and/" + Config.CLIENT_TAG + "/recommTopics.json";
	public static final String SEARCH_TIPS = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/ss.json";
	public static final String VIDEO_FAVORITE = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/fav.json";
	public static final String LIKE_TOPIC_VIDEOS = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/likedTopicVideos.json";
	public static final String GOOD_TOPIC_VIDEOS = HOST + "v2.1/m/and/v/" + Config.CLIENT_TAG + "/topicwithvideo.json";
	public static final String RELATION_VIDEOS = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/vrv.json";

	public static final String NOTICE_TIME = HOST + "v2/m/and/v/" + Config.CLIENT_TAG + "/getNoticeTime.json";
	public static final String SETTINGS_CONFIG = HOST + "v2/m/and/" + Config.CLIENT_TAG + "/upref.json";

	public static final String TOPIC_IMG_URL = IMGHOST + "topics/icon/%s.jpg";

	//获取视频截图
	public static String getThumbnailUrl(String wid){
		// Splits the id's leading characters into three folder levels: chars 0-1, 2-3 and 4-6. For
		// example, wid "abcdefg99" gives thumbnails/ab/cd/efg/abcdefg99.jpg. Ids shorter than 7
		// characters make substring throw.
		return IMGHOST + "thumbnails/" + wid.substring(0, 2) + "/" + wid.substring(2, 4) + "/" +
				wid.substring(4, 7) + "/" + wid + ".jpg";
	}

	/**
	 * 请求URL组装
	 * @param params
	 * @return
	 */
	public static String parseGetUrl(List<NameValuePair> params, String path) {
		StringBuilder sBuffer = new StringBuilder();
		// A null or empty path gives a result that is only the query string.
		if (!StringUtil.isNull(path)) {
			sBuffer.append(path);
		}
		if (CommonUtil.isEmpty(params)) {
			// With no params the path is returned without a '?'.
			return sBuffer.toString();
		}
		int count = params.size();
		for (int i = 0; i < count; i++) {
			NameValuePair param = params.get(i);
			// The first pair is prefixed with '?' and later pairs with '&'. For example, one pair
			// size=20 on TOPIC_RECOM gives ...recommTopics.json?size=20.
			if (i == 0) {
				sBuffer.append("?");
			} else {
				sBuffer.append("&");
			}
			// Values are form-encoded (a space becomes '+'), while names are appended as given.
			sBuffer.append(param.getName()).append("=").append(URLEncoder.encode(param.getValue()));
		}
		return sBuffer.toString();
	}

}
