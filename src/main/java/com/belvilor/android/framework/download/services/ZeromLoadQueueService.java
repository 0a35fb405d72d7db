package com.belvilor.android.framework.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;

import java.util.List;

/**
 * 0秒视频预加载: wifi下继续下载队列,并把最新的视频作为0秒视频下载到离线目录
 */
public class ZeromLoadQueueService extends Service {

	/** 最新视频列表(即应用的往期视频接口pv.json,不带start即最新一页) */
	private static final String LATEST_VIDEOS = "http://host.example/v2.1/m/and/v/" + Config.CLIENT_TAG + "/pv.json?size=5";

	/** 列表应答 */
	private static class Videos {
		List<ZeromVideo> datas;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (!NetworkUtil.isWifiAvailable()) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		DownloadHelper.getInstance().start();
		new Thread() {
			@Override
			public void run() {
				loadLatest();
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * 取最新视频,本地还没有的存为0秒视频并排入下载
	 */
	void loadLatest() {
		String json = ServiceManager.getNetworkService().getSync(LATEST_VIDEOS);
		Videos videos = JsonUtil.fromJson(json, Videos.class);
		if (videos == null || CommonUtil.isEmpty(videos.datas)) {
			return;
		}
		for (ZeromVideo video : videos.datas) {
			if (FileHelper.downloadVideo(video.wid)
					|| ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid) != null
					|| OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid) != null
					|| KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", video.wid) != null) {
				continue;
			}
			ZeromVideo zv = new ZeromVideo(video);
			ZeromVideoDao.getInstance().save(zv);
			TopicDao.getInstance().saveTopics(zv.wid, video.topics);
			DownloadHelper.getInstance().download(zv);
		}
	}
}
