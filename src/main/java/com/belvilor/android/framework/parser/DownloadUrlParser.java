package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.StringUtil;

/**
 * 取视频在某清晰度下的播放/下载地址(video.url为媒体地址)
 */
public class DownloadUrlParser {

	/**
	 * 清晰度
	 */
	public enum Resolu {
		NORMAL, SUPER
	}

	/**
	 * 在线解析地址: useCache时先用本次网络下已解析的结果,否则向服务器解析
	 */
	public VideoResolu parseVideoOnline(Video video, Resolu resolu, boolean useCache) {
		if (video == null || StringUtil.isNull(video.url)) {
			return null;
		}
		VideoResolu vr = useCache ? WParser.getInstance().getParsed(video.url, resolu) : null;
		return vr != null ? vr : WParser.getInstance().parse(video.url, resolu);
	}

	/**
	 * 重新向服务器(云端)取地址,用于解析迟迟没有结果时;取不到且useCache时用已解析的结果
	 */
	public VideoResolu getVideoUrlForYun(Video video, Resolu resolu, boolean useCache) {
		if (video == null || StringUtil.isNull(video.url)) {
			return null;
		}
		VideoResolu vr = WParser.getInstance().parse(video.url, resolu);
		return vr == null && useCache ? WParser.getInstance().getParsed(video.url, resolu) : vr;
	}
}
