package com.belvilor.android.framework;

import com.belvilor.android.framework.net.NetworkService;
import com.belvilor.android.framework.store.db.DatabaseManager;
import com.belvilor.android.framework.update.UpdateService;

/**
 * Hands out one lazily made instance of each framework service.
 */
public class ServiceManager {

	private static NetworkService mNetworkService;

	private static DatabaseManager mDatabaseManager;

	private static UpdateService mUpdateService;

	public static synchronized NetworkService getNetworkService() {
		if (mNetworkService == null) {
			mNetworkService = new NetworkService();
		}
		return mNetworkService;
	}

	public static synchronized DatabaseManager getDatabaseManager() {
		if (mDatabaseManager == null) {
			mDatabaseManager = new DatabaseManager();
		}
		return mDatabaseManager;
	}

	public static synchronized UpdateService getUpdateService() {
		if (mUpdateService == null) {
			mUpdateService = new UpdateService();
		}
		return mUpdateService;
	}
}
