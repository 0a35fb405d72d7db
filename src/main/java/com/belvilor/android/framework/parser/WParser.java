package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频地址解析器: 向媒体地址询问某清晰度的分段地址,并记住本次网络下解析过的结果
 */
public class WParser {

	private static WParser mInstance;

	/** 媒体地址?resolu=清晰度 -> 解析结果 */
	private final Map<String, VideoResolu> mParsed = new HashMap<String, VideoResolu>();

	public static synchronized WParser getInstance() {
		if (mInstance == null) {
			mInstance = new WParser();
		}
		return mInstance;
	}

	/**
	 * 初始化(启动及网络变化时): 丢掉上一个网络下解析的地址
	 */
	public synchronized void init() {
		mParsed.clear();
	}

	/**
	 * 本次网络下已解析的结果,没有则为null
	 */
	public synchronized VideoResolu getParsed(String mediaUrl, DownloadUrlParser.Resolu resolu) {
		return mParsed.get(mediaUrl + "?resolu=" + resolu);
	}

	/**
	 * 向媒体地址解析分段地址(网络请求,须在工作线程调用),成功则记下
	 * @return 无分段地址时为null
	 */
	public VideoResolu parse(String mediaUrl, DownloadUrlParser.Resolu resolu) {
		String url = mediaUrl + "?resolu=" + resolu;
		String json = ServiceManager.getNetworkService().getSync(url);
		VideoResolu vr = JsonUtil.fromJson(json, VideoResolu.class);
		if (vr == null || CommonUtil.isEmpty(vr.urls)) {
			return null;
		}
		synchronized (this) {
			mParsed.put(url, vr);
		}
		return vr;
	}
}
