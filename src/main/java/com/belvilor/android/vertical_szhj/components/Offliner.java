/*
 * Marks a video for offline viewing. It saves an offline record and the video's topics, starts the
 * download, and toasts whether the download runs now. It then logs a liov event and refreshes the
 * list.
 */
package com.belvilor.android.vertical_szhj.components;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;

public class Offliner {

	/**
	 * 离线: 存离线记录并下载到离线目录
	 */
	public static void offline(Context mContext, BaseAdapter adapter, Video video, String refer) {
		OfflineVideo ov = new OfflineVideo(video);
		OfflineVideoDao.getInstance().save(ov);
		TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
		// The download starts whatever the network; the Wi-Fi check below only picks the toast
		// text.
		DownloadHelper.getInstance().download(ov);
		String tip = "";
		if (NetworkUtil.isWifiAvailable()) {
			tip = "立即离线";
		} else {
			tip = "现在网络不畅,稍后离线";
		}
		CommonUtil.showToast(mContext, tip, Toast.LENGTH_SHORT);
		Analytics.getInstance().event("liov", "wid:" + video.wid, "refer:" + refer, "ctag:" + video.ctag);
		// A null adapter is allowed and skipped.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
