package com.belvilor.android.framework.download;

import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 下载队列: wifi下在一个工作线程里逐个下载视频(VideoDownloader)
 */
public class DownloadHelper implements Runnable {

	private static DownloadHelper mInstance;

	private final LinkedList<DownloadableVideo> mQueue = new LinkedList<DownloadableVideo>();

	/** 正在下载的视频 */
	private DownloadableVideo mCurrent;

	private Thread mWorker;

	private boolean mStopped;

	/** 当前下载中止后放回队首(stop时,或暂停后又要下载) */
	private boolean mRequeueCurrent;

	public static synchronized DownloadHelper getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadHelper();
		}
		return mInstance;
	}

	/**
	 * 加入下载队列(同一视频只排一次),wifi下开始下载
	 */
	public void download(DownloadableVideo video) {
		synchronized (this) {
			remove(video.wid, false);
			if (mCurrent != null && mCurrent.wid.equals(video.wid) && mCurrent.getClass() == video.getClass()) {
				// 刚被暂停的当前下载中止后回到队首
				mRequeueCurrent = true;
				return;
			}
			mQueue.add(video);
			mStopped = false;
		}
		kick();
	}

	/**
	 * 暂停: 移出队列,正在下载则中止(已下完的分段保留)
	 */
	public synchronized void pause(Video video) {
		remove(video.wid, false);
		if (mCurrent != null && mCurrent.wid.equals(video.wid)) {
			mRequeueCurrent = false;
			VideoDownloader.getInstance().setCanceled(true);
		}
	}

	/**
	 * 删除视频的离线/0秒下载: 移出队列,中止,删掉未完成的文件和记录
	 */
	public void delete(Video video) {
		synchronized (this) {
			remove(video.wid, true);
			if (mCurrent != null && mCurrent.wid.equals(video.wid) && !(mCurrent instanceof KeepVideo)) {
				mRequeueCurrent = false;
				VideoDownloader.getInstance().setCanceled(true);
			}
		}
		OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		if (ov != null) {
			OfflineVideoDao.getInstance().delete(ov);
		}
		ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
		if (zv != null) {
			ZeromVideoDao.getInstance().delete(zv);
		}
		if (KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", video.wid) == null) {
			FileHelper.deleteVideoForDir(video.wid, FileHelper.getDownloadingDir());
		}
	}

	/**
	 * 开始/继续: 把记录里等待中和被中断的下载排入队列,wifi下开始下载
	 */
	public void start() {
		List<DownloadableVideo> pending = new ArrayList<DownloadableVideo>();
		for (KeepVideo kv : KeepVideoDao.getInstance().getAll(KeepVideo.class)) {
			if (kv.keepDownload == 2) {
				pending.add(kv);
			}
		}
		pending.addAll(OfflineVideoDao.getInstance().getAll(OfflineVideo.class));
		pending.addAll(ZeromVideoDao.getInstance().getAll(ZeromVideo.class));
		synchronized (this) {
			for (DownloadableVideo video : pending) {
				if ((video.downloadStatus == 0 || video.downloadStatus == 1) && !isQueued(video.wid)) {
					mQueue.add(video);
				}
			}
			mStopped = false;
		}
		kick();
	}

	/**
	 * 停止下载(如离开wifi): 正在下载的视频回到等待状态
	 */
	public synchronized void stop() {
		mStopped = true;
		if (mCurrent != null) {
			mRequeueCurrent = true;
			VideoDownloader.getInstance().setCanceled(true);
		}
	}

	private boolean isQueued(String wid) {
		if (mCurrent != null && mCurrent.wid.equals(wid)) {
			return true;
		}
		for (DownloadableVideo video : mQueue) {
			if (video.wid.equals(wid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 移出队列; keepKept时保存视频的下载不移出
	 */
	private void remove(String wid, boolean keepKept) {
		Iterator<DownloadableVideo> it = mQueue.iterator();
		while (it.hasNext()) {
			DownloadableVideo video = it.next();
			if (video.wid.equals(wid) && !(keepKept && video instanceof KeepVideo)) {
				it.remove();
			}
		}
	}

	private synchronized void kick() {
		if (mWorker == null && !mStopped && !mQueue.isEmpty() && NetworkUtil.isWifiAvailable()) {
			mWorker = new Thread(this, "video-download");
			mWorker.start();
		}
	}

	@Override
	public void run() {
		while (true) {
			DownloadableVideo video;
			synchronized (this) {
				if (mStopped || mQueue.isEmpty() || !NetworkUtil.isWifiAvailable()) {
					mWorker = null;
					return;
				}
				video = mQueue.removeFirst();
				mCurrent = video;
				mRequeueCurrent = false;
				VideoDownloader.getInstance().setCanceled(false);
			}
			int result = VideoDownloader.getInstance().download(video);
			synchronized (this) {
				mCurrent = null;
				if (result == VideoDownloader.RESULT_CANCELED && mRequeueCurrent) {
					mQueue.addFirst(video);
					VideoDownloader.saveStatus(video, 0);
				}
			}
		}
	}
}
