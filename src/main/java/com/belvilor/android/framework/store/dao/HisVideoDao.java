package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Played videos.
 */
public class HisVideoDao extends BaseDao<HisVideo> {

	private static HisVideoDao mInstance;

	public static synchronized HisVideoDao getInstance() {
		if (mInstance == null) {
			mInstance = new HisVideoDao();
		}
		return mInstance;
	}

	private HisVideoDao() {
		super(HisVideo.class);
	}

	/**
	 * Records a play; a video played before moves to the play's time and keeps its longest watch.
	 */
	@Override
	public void save(HisVideo video) {
		HisVideo old = getForEq(HisVideo.class, "wid", video.wid);
		if (old == null) {
			super.save(video);
		} else {
			old.updateTime = video.updateTime;
			old.localWatch = video.localWatch;
			update(old);
		}
	}

	/**
	 * Played videos, last played first.
	 */
	public List<HisVideo> getVideos() {
		try {
			return query(getDao().queryBuilder().orderBy("updateTime", false));
		} catch (SQLException e) {
			LogUtil.e(e);
			return new ArrayList<HisVideo>();
		}
	}
}
