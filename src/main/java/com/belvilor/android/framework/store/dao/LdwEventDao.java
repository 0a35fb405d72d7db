package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.utils.LogUtil;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listed-video views waiting for their "ldw" report.
 */
public class LdwEventDao extends BaseDao<LdwEvent> {

	private static LdwEventDao mInstance;

	public static synchronized LdwEventDao getInstance() {
		if (mInstance == null) {
			mInstance = new LdwEventDao();
		}
		return mInstance;
	}

	private LdwEventDao() {
		super(LdwEvent.class);
	}

	/**
	 * Stores the view and returns the unreported views of its refer.
	 */
	public List<LdwEvent> saveCountOf(LdwEvent event) {
		save(event);
		return getBySend(event.refer);
	}

	/**
	 * The unreported views of the refer, in the order seen.
	 */
	public List<LdwEvent> getBySend(String refer) {
		try {
			QueryBuilder<LdwEvent, Object> qb = getDao().queryBuilder();
			qb.where().eq("isSend", new SelectArg(0)).and().eq("refer", new SelectArg(refer));
			qb.orderBy("id", true);
			return query(qb);
		} catch (SQLException e) {
			LogUtil.e(e);
			return new ArrayList<LdwEvent>();
		}
	}

	/**
	 * One unreported view for each refer that has some.
	 */
	public List<LdwEvent> getBySendGroupByRefer() {
		try {
			QueryBuilder<LdwEvent, Object> qb = getDao().queryBuilder();
			qb.where().eq("isSend", new SelectArg(0));
			qb.groupBy("refer");
			return query(qb);
		} catch (SQLException e) {
			LogUtil.e(e);
			return new ArrayList<LdwEvent>();
		}
	}

	/**
	 * Deletes the reported views.
	 */
	public void cleanBySend() {
		try {
			DeleteBuilder<LdwEvent, Object> db = getDao().deleteBuilder();
			db.where().eq("isSend", new SelectArg(1));
			db.delete();
		} catch (SQLException e) {
			LogUtil.e(e);
		}
	}
}
