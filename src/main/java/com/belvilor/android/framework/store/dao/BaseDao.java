package com.belvilor.android.framework.store.dao;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.utils.LogUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one model's table in the app's database. A failed statement is logged and
 * reads as null or an empty list.
 */
public class BaseDao<T> {

	private final Class<T> mClass;

	public BaseDao(Class<T> clazz) {
		mClass = clazz;
	}

	protected Dao<T, Object> getDao(Class<T> clazz) throws SQLException {
		return ServiceManager.getDatabaseManager().openDatabase(Config.DEFAULT_DATABASE).getDao(clazz);
	}

	protected Dao<T, Object> getDao() throws SQLException {
		return getDao(mClass);
	}

	/**
	 * Runs the query; an empty list when it fails.
	 */
	protected List<T> query(QueryBuilder<T, Object> qb) {
		try {
			return qb.query();
		} catch (SQLException e) {
			LogUtil.e(e);
			return new ArrayList<T>();
		}
	}

	/**
	 * The first row whose column equals the value, or null.
	 */
	public T getForEq(Class<T> clazz, String column, Object value) {
		try {
			return getDao(clazz).queryBuilder().where().eq(column, new SelectArg(value)).queryForFirst();
		} catch (SQLException e) {
			LogUtil.e(e);
			return null;
		}
	}

	public List<T> getAll(Class<T> clazz) {
		try {
			return getDao(clazz).queryForAll();
		} catch (SQLException e) {
			LogUtil.e(e);
			return new ArrayList<T>();
		}
	}

	/**
	 * Stores the record unless one with its id is stored already.
	 */
	public void save(T t) {
		try {
			getDao().createIfNotExists(t);
		} catch (SQLException e) {
			LogUtil.e(e);
		}
	}

	public void save(List<T> list) {
		for (T t : list) {
			save(t);
		}
	}

	public void update(T t) {
		try {
			getDao().update(t);
		} catch (SQLException e) {
			LogUtil.e(e);
		}
	}

	public void delete(T t) {
		try {
			getDao().delete(t);
		} catch (SQLException e) {
			LogUtil.e(e);
		}
	}

	public void deleteAll(Class<T> clazz) {
		try {
			getDao(clazz).deleteBuilder().delete();
		} catch (SQLException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Stores the record, replacing the one with its id.
	 */
	public void saveOrUpdate(T t) {
		try {
			getDao().createOrUpdate(t);
		} catch (SQLException e) {
			LogUtil.e(e);
		}
	}
}
