/*
 * Singleton DAO over my_topic; cid is the id, so saving a topic again replaces or skips its row.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.MyTopic;

/**
 * Liked topics.
 */
public class MyTopicDao extends BaseDao<MyTopic> {

	private static MyTopicDao mInstance;

	public static synchronized MyTopicDao getInstance() {
		if (mInstance == null) {
			mInstance = new MyTopicDao();
		}
		return mInstance;
	}

	private MyTopicDao() {
		super(MyTopic.class);
	}
}
