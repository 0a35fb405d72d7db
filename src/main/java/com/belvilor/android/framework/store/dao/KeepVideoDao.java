package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.KeepVideo;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * Kept videos.
 */
public class KeepVideoDao extends DownloadableVideoDao<KeepVideo> {

	private static KeepVideoDao mInstance;

	public static synchronized KeepVideoDao getInstance() {
		if (mInstance == null) {
			mInstance = new KeepVideoDao();
		}
		return mInstance;
	}

	private KeepVideoDao() {
		super(KeepVideo.class);
	}

	/**
	 * A kept video counts as downloaded while its file is kept (keepDownload 2).
	 */
	@Override
	protected Where<KeepVideo, Object> whereDownloaded(Where<KeepVideo, Object> where) throws SQLException {
		return super.whereDownloaded(where).and().eq("keepDownload", new SelectArg(2));
	}

	/**
	 * Kept videos with their files, newest first.
	 */
	public List<KeepVideo> getDownloadedList() {
		return getDownloaded(null, 0, false, true);
	}
}
