package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.utils.LogUtil;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries over the stored videos whose files are downloaded, newest first.
 */
public class DownloadableVideoDao<T extends DownloadableVideo> extends BaseDao<T> {

	public DownloadableVideoDao(Class<T> clazz) {
		super(clazz);
	}

	/**
	 * Adds the downloaded condition to the query.
	 */
	protected Where<T, Object> whereDownloaded(Where<T, Object> where) throws SQLException {
		return where.eq("downloadStatus", new SelectArg(DownloadableVideo.STATUS_DOWNLOADED));
	}

	/**
	 * Downloaded videos; timeOp ("<" or ">") against time when not null, only unscaned ones
	 * when asked.
	 */
	protected List<T> getDownloaded(String timeOp, long time, boolean unscaned, boolean desc) {
		try {
			QueryBuilder<T, Object> qb = getDao().queryBuilder();
			Where<T, Object> where = whereDownloaded(qb.where());
			if (timeOp != null) {
				where.and().rawComparison("updateTime", timeOp, new SelectArg(time));
			}
			if (unscaned) {
				where.and().eq("scaned", new SelectArg(0));
			}
			qb.orderBy("updateTime", !desc);
			return query(qb);
		} catch (SQLException e) {
			LogUtil.e(e);
			return new ArrayList<T>();
		}
	}

	/**
	 * Downloaded videos stored after the time.
	 */
	public List<T> getAfterVideos(long time) {
		return getDownloaded(">", time, false, true);
	}

	/**
	 * Downloaded videos stored before the time.
	 */
	public List<T> getBeforeVideos(long time) {
		return getDownloaded("<", time, false, true);
	}

	/**
	 * Downloaded videos not yet shown in the local list.
	 */
	public List<T> getDownloadUnScanedList() {
		return getDownloaded(null, 0, true, true);
	}
}
