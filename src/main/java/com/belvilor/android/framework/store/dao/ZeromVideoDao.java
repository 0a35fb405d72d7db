/*
 * Singleton DAO over z_video, whose only addition is a downloaded list with a chosen sort order.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.ZeromVideo;

import java.util.List;

/**
 * Zero-second (preloaded) videos.
 */
public class ZeromVideoDao extends DownloadableVideoDao<ZeromVideo> {

	private static ZeromVideoDao mInstance;

	public static synchronized ZeromVideoDao getInstance() {
		if (mInstance == null) {
			mInstance = new ZeromVideoDao();
		}
		return mInstance;
	}

	private ZeromVideoDao() {
		super(ZeromVideo.class);
	}

	/**
	 * Downloaded zero-second videos, newest first when desc.
	 */
	public List<ZeromVideo> getDownloadedList(boolean desc) {
		// When desc is false, the oldest downloaded videos come first.
		return getDownloaded(null, 0, false, desc);
	}
}
