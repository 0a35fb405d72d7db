/*
 * Singleton DAO for old-version downloads; its rows live in v_downloads, the table OfflineVideo
 * also maps to.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.DownloadVideo;

import java.util.List;

/**
 * Downloaded videos of the old versions.
 */
public class DownloadVideoDao extends DownloadableVideoDao<DownloadVideo> {

	private static DownloadVideoDao mInstance;

	/**
	 * Synchronized, so concurrent first calls still build only one instance.
	 */
	public static synchronized DownloadVideoDao getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadVideoDao();
		}
		return mInstance;
	}

	private DownloadVideoDao() {
		super(DownloadVideo.class);
	}

	public List<DownloadVideo> getDownloadedList() {
		// All downloaded rows, scanned or not, with no time bound, newest first.
		return getDownloaded(null, 0, false, true);
	}
}
