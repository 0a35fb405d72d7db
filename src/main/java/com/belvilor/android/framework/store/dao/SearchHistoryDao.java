/*
 * Singleton DAO over s_history, one row per keyword, with reads ordered by last search.
 */
package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searched keywords.
 */
public class SearchHistoryDao extends BaseDao<SearchHistory> {

	private static SearchHistoryDao mInstance;

	public static synchronized SearchHistoryDao getInstance() {
		if (mInstance == null) {
			mInstance = new SearchHistoryDao();
		}
		return mInstance;
	}

	private SearchHistoryDao() {
		super(SearchHistory.class);
	}

	/**
	 * Records a search; a keyword searched before moves to now.
	 */
	public void save(String keyword) {
		// The keyword is the row id, so saveOrUpdate replaces an earlier row for the same keyword.
		// For example, searching "cat" twice leaves one row holding the second time.
		SearchHistory history = new SearchHistory();
		history.keyword = keyword;
		history.time = System.currentTimeMillis();
		saveOrUpdate(history);
	}

	/**
	 * Searched keywords, last searched first.
	 */
	@Override
	public List<SearchHistory> getAll(Class<SearchHistory> clazz) {
		try {
			// Sorting by time descending puts the most recent search first; a failed query gives
			// an empty list.
			return query(getDao(clazz).queryBuilder().orderBy("time", false));
		} catch (SQLException e) {
			LogUtil.e(e);
			return new ArrayList<SearchHistory>();
		}
	}
}
