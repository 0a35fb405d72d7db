/*
 * Builds every model table on first open, and again on each version rise. This way a model added
 * to TABLES gets its table on upgrade without dropping existing tables. The upgrade listener then
 * runs the app's data steps on the same connection.
 */
package com.belvilor.android.framework.store.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.LogUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database, one table per stored model. It opens on first use, so an upgrade
 * listener set right after openDatabase runs when the version rises.
 */
public class Database extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this number is what makes onUpgrade run on existing installs.
	 */
	public static final int VERSION = 43;

	/**
	 * DownloadVideo and OfflineVideo both map to v_downloads, so whichever is created second finds
	 * the table already there.
	 */
	private static final Class<?>[] TABLES = { ScanVideo.class, HisVideo.class, KeepVideo.class,
			OfflineVideo.class, ZeromVideo.class, DownloadVideo.class, FavVideo.class, Topic.class,
			MyTopic.class, LdwEvent.class, SearchHistory.class };

	/**
	 * Runs the app's upgrade steps; sqLiteDatabase.getVersion() is still the old version.
	 */
	public interface DatabaseOnUpgradeListener {
		void onUpgrade(ConnectionSource connectionSource, SQLiteDatabase sqLiteDatabase);
	}

	private final Context mContext;

	private DatabaseOnUpgradeListener mOnUpgradeListener;

	public Database(Context context, String name) {
		super(context, name, null, VERSION);
		mContext = context;
	}

	/**
	 * DatabaseManager compares this against the running application to tell whether the instance
	 * is stale.
	 */
	public Context getContext() {
		return mContext;
	}

	public void setOnUpgradeListener(DatabaseOnUpgradeListener listener) {
		mOnUpgradeListener = listener;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		createTables(connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// New tables first, so the upgrade steps can move rows into them.
		createTables(connectionSource);
		// With no listener set, an upgrade only adds the missing tables.
		if (mOnUpgradeListener != null) {
			mOnUpgradeListener.onUpgrade(connectionSource, db);
		}
	}

	private void createTables(ConnectionSource connectionSource) {
		for (Class<?> table : TABLES) {
			try {
				// Each table is tried on its own, and a failure is only logged, so one bad model
				// does not stop the rest. Existing tables and their rows are left untouched.
				TableUtils.createTableIfNotExists(connectionSource, table);
			} catch (SQLException e) {
				LogUtil.e(e);
			}
		}
	}
}
