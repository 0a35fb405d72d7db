/*
 * Singleton DAO over s_video, the table for videos listed from the server, using only BaseDao's
 * operations.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.ScanVideo;

/**
 * Videos listed from the server.
 */
public class ScanVideoDao extends BaseDao<ScanVideo> {

	private static ScanVideoDao mInstance;

	public static synchronized ScanVideoDao getInstance() {
		if (mInstance == null) {
			mInstance = new ScanVideoDao();
		}
		return mInstance;
	}

	private ScanVideoDao() {
		super(ScanVideo.class);
	}
}
