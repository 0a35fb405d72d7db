/*
 * Static helpers over the three local video stores: ZeromVideo, OfflineVideo and KeepVideo.
 * getLocalVideosForTime merges them into one play list around a reference video, using
 * removeRepeatVideos to drop wids already gathered. The other helpers delete expired offline
 * videos, sort by updateTime and remove a given wid from a list.
 */
package com.belvilor.android.vertical_szhj.components;

import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.config.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalVideoUtils {

	
	/**
	 * 根据目标时间获取一个排序好的,本地视频
	 * 
	 * @param video
	 * @return
	 */
	public static List<Video> getLocalVideosForTime(Video video) {
		// The reference video's own store goes first and the rest of that store goes last. For a
		// ZeromVideo, that means Zerom videos after its updateTime, then offline, then kept, then
		// Zerom videos before it. Offline and kept references start with their store's earlier
		// videos and end with its later ones, and any other Video type yields an empty list.
		List<Video> localVideos = new ArrayList<Video>();

		/**
		 *  1.ZeromVideo
		 *  2.OfflineVideo
		 *  3.KeepVideo
		 */
		if (video instanceof ZeromVideo) {
			//zerom video
			localVideos.addAll(ZeromVideoDao.getInstance().getAfterVideos(video.updateTime));
			//offline video
			localVideos.addAll(removeRepeatVideos(localVideos, OfflineVideoDao.getInstance().getDownloadVideos()));
			//keep video
			localVideos.addAll(removeRepeatVideos(localVideos, KeepVideoDao.getInstance().getDownloadedList()));
			//zerom video (previous)
			localVideos.addAll(removeRepeatVideos(localVideos, ZeromVideoDao.getInstance().getBeforeVideos(video.updateTime)));
		} else if (video instanceof OfflineVideo) {
			//offline
			localVideos.addAll(OfflineVideoDao.getInstance().getBeforeVideos(video.updateTime));
			//zerom
			localVideos.addAll(removeRepeatVideos(localVideos, ZeromVideoDao.getInstance().getDownloadedList(true)));
			//keep
			localVideos.addAll(removeRepeatVideos(localVideos, KeepVideoDao.getInstance().getDownloadedList()));
			//offline(after)
			localVideos.addAll(removeRepeatVideos(localVideos, OfflineVideoDao.getInstance().getAfterVideos(video.updateTime)));
		} else if (video instanceof KeepVideo) {
			//keep
			localVideos.addAll(KeepVideoDao.getInstance().getBeforeVideos(video.updateTime));
			//zerom	
			localVideos.addAll(removeRepeatVideos(localVideos, ZeromVideoDao.getInstance().getDownloadedList(true)));
			//offline
			localVideos.addAll(removeRepeatVideos(localVideos, OfflineVideoDao.getInstance().getDownloadVideos()));
			//keep(after)
			localVideos.addAll(removeRepeatVideos(localVideos, KeepVideoDao.getInstance().getAfterVideos(video.updateTime)));
		}
		// Each batch after the first is filtered against everything added before it, so a wid
		// already in the list is not added again.
		return localVideos;
	}
	
	/**
	 * 清除过期的下线文件
	 */
	public static void clearOfflineData(){
		// Expiry in ms from prefs, default 0, so with no stored value every offline video whose
		// updateTime is up to now is removed. For example, with expiry 86400000 and updateTime
		// 1000, the video expires once now reaches 86401000.
		long expirTime = PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0);
		List<Video> videos = OfflineVideoDao.getInstance().getDownloadVideos();
		for(int i = 0; i < videos.size(); i++){
			Video video = videos.get(i);
			if(video.getUpdateTime() + expirTime <= System.currentTimeMillis()){
				// Both the database row and the file in the offline directory are deleted.
				OfflineVideoDao.getInstance().delete((OfflineVideo)video);
				FileHelper.deleteVideoForDir(video.wid, FileHelper.getOfflineDir());
			}
		}
	}
	
	/**
	 * 将List进行排序
	 * 
	 * @param videos
	 */
	public static void sortVideosByUpdateTime(List<Video> videos) {
		Collections.sort(videos, new Comparator<Video>() {

			@Override
			public int compare(Video v1, Video v2) {
				// Newest first: a larger updateTime sorts earlier, so 100, 300, 200 becomes 300,
				// 200, 100. Comparing the values avoids casting a long difference to int.
				return v1.updateTime == v2.updateTime ? 0 : (v1.updateTime < v2.updateTime ? 1 : -1);
			}
		});
	}

	/**
	 * 清除与List相同的项
	 * 
	 * @param existsVideos
	 * @param targetVideos
	 * @return
	 */
	public static List<Video> removeRepeatVideos(List<? extends Video> existsVideos, List<? extends Video> targetVideos) {
		// An empty target gives an empty immutable list; an empty exists list returns the target
		// list itself, not a copy.
		if (CommonUtil.isEmpty(targetVideos)) {
			return Collections.emptyList();
		} else if (CommonUtil.isEmpty(existsVideos)) {
			return (ArrayList<Video>)targetVideos;
		}
		// Otherwise targetVideos is changed in place: every entry whose wid matches any existing
		// wid is removed, and i steps back so the element shifted into slot i is checked. For
		// example, exists [a, b] with target [b, c, b] leaves [c].
		for (int index = 0; index < existsVideos.size(); index ++) {
			Video video = existsVideos.get(index);
			for (int i = 0; i < targetVideos.size(); i ++) {
				Video v = targetVideos.get(i);
				if (v.wid.equals(video.wid)) {
					//移出相同节点
					targetVideos.remove(i);
					//循环调整
					i --;
				}
			}
		}
		return new ArrayList<Video>(targetVideos);
	}
	
	/**
	 * 移除指定的视频
	 */
	public static void removePointedVideo(List<Video> srcVideos, Video video){
		// A null video or an empty list is a no-op. Otherwise every entry with the same wid is
		// removed in place, and index steps back after each removal.
		if(CommonUtil.isEmpty(srcVideos) || video == null){
			return;
		}
		for(int index = 0; index < srcVideos.size(); index ++){
			if(srcVideos.get(index).wid.equals(video.wid)){
				//移出相同节点
				srcVideos.remove(index);
				//循环调整
				index --;
			}
		}
	}
}
