package com.belvilor.android.framework.store.db;

import com.belvilor.android.framework.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one Database per name on the running application.
 */
public class DatabaseManager {

	private final Map<String, Database> mDatabases = new HashMap<String, Database>();

	public synchronized Database openDatabase(String name) {
		Application app = Application.getInstance();
		Database db = mDatabases.get(name);
		// A database opened on an earlier application instance is made again on this one.
		if (db == null || db.getContext() != app) {
			db = new Database(app, name);
			mDatabases.put(name, db);
		}
		return db;
	}
}
