/*
 * Singleton DAO over offline videos, adding reads as plain Video lists and title searches.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.LogUtil;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Offlined videos.
 */
public class OfflineVideoDao extends DownloadableVideoDao<OfflineVideo> {

	private static OfflineVideoDao mInstance;

	public static synchronized OfflineVideoDao getInstance() {
		if (mInstance == null) {
			mInstance = new OfflineVideoDao();
		}
		return mInstance;
	}

	private OfflineVideoDao() {
		super(OfflineVideo.class);
	}

	/**
	 * Downloaded offline videos, newest first.
	 */
	public List<Video> getDownloadVideos() {
		// The rows are copied into a new list because a List of OfflineVideo cannot be returned as
		// a List of Video.
		return new ArrayList<Video>(getDownloaded(null, 0, false, true));
	}

	/**
	 * Offline videos whose title holds the key, newest first; all of them or only the
	 * downloaded ones.
	 */
	public List<OfflineVideo> getVideosForTitleLike(String key, boolean downloaded) {
		try {
			QueryBuilder<OfflineVideo, Object> qb = getDao().queryBuilder();
			// Wrapping the key in % matches it anywhere in the title, and SelectArg binds it as a
			// parameter rather than pasting it into the SQL. A % or _ inside the key still acts as
			// a wildcard.
			Where<OfflineVideo, Object> where = qb.where().like("title", new SelectArg("%" + key + "%"));
			if (downloaded) {
				// The returned Where is not needed: the builder is changed in place, so the
				// downloaded condition is ANDed onto the title match.
				whereDownloaded(where.and());
			}
			qb.orderBy("updateTime", false);
			return query(qb);
		} catch (SQLException e) {
			LogUtil.e(e);
			return new ArrayList<OfflineVideo>();
		}
	}
}
