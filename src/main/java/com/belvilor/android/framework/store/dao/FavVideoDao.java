/*
 * Singleton DAO over the v_fav table; it adds nothing to BaseDao's generic reads and writes.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.FavVideo;

/**
 * Favourite videos of the old versions.
 */
public class FavVideoDao extends BaseDao<FavVideo> {

	private static FavVideoDao mInstance;

	/**
	 * Synchronized, so concurrent first calls build one instance.
	 */
	public static synchronized FavVideoDao getInstance() {
		if (mInstance == null) {
			mInstance = new FavVideoDao();
		}
		return mInstance;
	}

	private FavVideoDao() {
		super(FavVideo.class);
	}
}
