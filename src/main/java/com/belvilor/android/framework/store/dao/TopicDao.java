package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The topics of the stored videos, by wid.
 */
public class TopicDao extends BaseDao<Topic> {

	private static TopicDao mInstance;

	public static synchronized TopicDao getInstance() {
		if (mInstance == null) {
			mInstance = new TopicDao();
		}
		return mInstance;
	}

	private TopicDao() {
		super(Topic.class);
	}

	/**
	 * Stores the video's topics in place of those stored for it before; none given keeps those.
	 */
	public void saveTopics(String wid, List<Topic> topics) {
		if (CommonUtil.isEmpty(topics)) {
			return;
		}
		try {
			DeleteBuilder<Topic, Object> db = getDao().deleteBuilder();
			db.where().eq("wid", new SelectArg(wid));
			db.delete();
			for (Topic topic : topics) {
				topic.wid = wid;
				getDao().create(topic);
			}
		} catch (SQLException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * The topics stored for the video, in their order.
	 */
	public List<Topic> getTopics(String wid) {
		try {
			QueryBuilder<Topic, Object> qb = getDao().queryBuilder();
			qb.where().eq("wid", new SelectArg(wid));
			qb.orderBy("id", true);
			return query(qb);
		} catch (SQLException e) {
			LogUtil.e(e);
			return new ArrayList<Topic>();
		}
	}
}
