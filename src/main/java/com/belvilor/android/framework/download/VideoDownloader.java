package com.belvilor.android.framework.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.NetworkService;
import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.dao.DownloadableVideoDao;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;

import java.io.File;

/**
 * 下载一个视频的分段到 downloading/wid/,完成后移入目标目录(保存的视频到下载目录,其它到离线目录).
 * 状态写回视频的表; Handler消息: 0开始, 1进度(arg1已下载KB, arg2已知总KB, obj视频), 2完成, 3失败
 */
public class VideoDownloader {

	/** 本地视频增加(extra: package, waqu_extra_video) */
	public static final String ACTION_LOCAL_TO_ADD = "waqu_action_local_to_add";
	/** 本地视频减少(extra: video),清掉它在离线目录里无记录的文件 */
	public static final String ACTION_LOCAL_TO_REDUCE = "waqu_action_local_to_reduce";

	static final int RESULT_DONE = 0;
	static final int RESULT_FAILED = 1;
	static final int RESULT_CANCELED = 2;
	/** 视频的记录已删除,不再下载 */
	static final int RESULT_GONE = 3;

	private static final int PROGRESS_STEP = 64 * 1024;

	private static VideoDownloader mInstance;

	private Handler mHandler;

	private volatile boolean mCanceled;

	private DownloadUrlParser mParser = new DownloadUrlParser();

	public static synchronized VideoDownloader getInstance() {
		if (mInstance == null) {
			mInstance = new VideoDownloader();
		}
		return mInstance;
	}

	/**
	 * 接收下载消息的Handler(列表显示进度)
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * 中止(true)正在进行的下载,或在开始下一个前清除(false)
	 */
	void setCanceled(boolean canceled) {
		mCanceled = canceled;
	}

	/**
	 * 下载视频(在工作线程调用)
	 */
	int download(DownloadableVideo video) {
		String targetDir = video instanceof KeepVideo ? FileHelper.getRealDownloadsDir() : FileHelper.getOfflineDir();
		if (!saveStatus(video, 1)) {
			return RESULT_GONE;
		}
		send(0, 0, 0, video);
		boolean fetched = FileHelper.getVideoSegments(video.wid, targetDir).isEmpty();
		if (fetched) {
			int result = fetch(video, targetDir);
			if (result != RESULT_DONE) {
				if (result == RESULT_FAILED) {
					saveStatus(video, 4);
					send(3, 0, 0, video);
				}
				return result;
			}
		}
		if (!saveStatus(video, DownloadableVideo.STATUS_DOWNLOADED)) {
			// 下载中记录被删(如改为保存),文件不留
			if (fetched) {
				FileHelper.deleteVideoForDir(video.wid, targetDir);
			}
			return RESULT_GONE;
		}
		send(2, 0, 0, video);
		Intent intent = new Intent(ACTION_LOCAL_TO_ADD);
		intent.putExtra("package", Application.getInstance().getPackageName());
		intent.putExtra("waqu_extra_video", video);
		Application.getInstance().sendBroadcast(intent);
		return RESULT_DONE;
	}

	/**
	 * 取分段地址并逐段下载(predl的视频只下第一段,即预览),已下完的分段(上次暂停前)不再下载
	 */
	private int fetch(DownloadableVideo video, String targetDir) {
		DownloadUrlParser.Resolu resolu = DownloadUrlParser.Resolu.valueOf(
				PrefsUtil.getStringPrefs("flag_download_resolu", DownloadUrlParser.Resolu.NORMAL.toString()));
		VideoResolu vr = mParser.parseVideoOnline(video, resolu, true);
		if (vr == null || CommonUtil.isEmpty(vr.urls)) {
			return RESULT_FAILED;
		}
		File dir = new File(FileHelper.getDownloadingDir(), video.wid);
		dir.mkdirs();
		long[] sizes = new long[2];
		int count = video.predl ? 1 : vr.urls.size();
		for (int i = 0; i < count; i++) {
			File segment = new File(dir, i + ".mp4");
			if (segment.isFile()) {
				sizes[0] += segment.length();
				sizes[1] += segment.length();
				continue;
			}
			File tmp = new File(dir, i + ".tmp");
			int result = fetchSegment(vr.urls.get(i), tmp, video, sizes);
			if (result != RESULT_DONE) {
				tmp.delete();
				return result;
			}
			tmp.renameTo(segment);
		}
		FileHelper.deleteVideoForDir(video.wid, targetDir);
		return dir.renameTo(new File(targetDir, video.wid)) ? RESULT_DONE : RESULT_FAILED;
	}

	/**
	 * 下载一段到文件; sizes[0]已下载字节, sizes[1]已知总字节
	 */
	private int fetchSegment(String url, File file, final Video video, final long[] sizes) {
		final long doneBefore = sizes[0];
		final long totalBefore = sizes[1];
		final long[] sent = {doneBefore};
		boolean ok = ServiceManager.getNetworkService().download(url, file, new NetworkService.OnProgressListener() {
			@Override
			public boolean onProgress(long done, long total) {
				sizes[0] = doneBefore + done;
				sizes[1] = totalBefore + Math.max(total, 0);
				if (sizes[0] - sent[0] >= PROGRESS_STEP) {
					sent[0] = sizes[0];
					send(1, (int) (sizes[0] / 1024), (int) (sizes[1] / 1024), video);
				}
				return !mCanceled;
			}
		});
		if (ok) {
			send(1, (int) (sizes[0] / 1024), (int) (sizes[1] / 1024), video);
		}
		return mCanceled ? RESULT_CANCELED : ok ? RESULT_DONE : RESULT_FAILED;
	}

	private void send(int what, int arg1, int arg2, Video video) {
		Handler handler = mHandler;
		if (handler != null) {
			handler.obtainMessage(what, arg1, arg2, video).sendToTarget();
		}
	}

	/**
	 * 把状态写入视频的记录(只改状态一列)
	 * @return 记录已不存在时为false
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static boolean saveStatus(DownloadableVideo video, int status) {
		DownloadableVideoDao dao = getDao(video);
		DownloadableVideo row = (DownloadableVideo) dao.getForEq(video.getClass(), "wid", video.wid);
		if (row == null) {
			return false;
		}
		row.downloadStatus = status;
		dao.update(row);
		video.downloadStatus = status;
		return true;
	}

	static DownloadableVideoDao<?> getDao(DownloadableVideo video) {
		if (video instanceof KeepVideo) {
			return KeepVideoDao.getInstance();
		}
		return video instanceof ZeromVideo ? ZeromVideoDao.getInstance() : OfflineVideoDao.getInstance();
	}

	/**
	 * 接收ACTION_LOCAL_TO_REDUCE: 离线目录里已无离线/0秒记录的视频文件删掉
	 */
	public static class LocalReduceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Video video = (Video) intent.getSerializableExtra("video");
			if (video != null
					&& OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid) == null
					&& ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid) == null) {
				FileHelper.deleteVideoForDir(video.wid, FileHelper.getOfflineDir());
			}
		}
	}
}
