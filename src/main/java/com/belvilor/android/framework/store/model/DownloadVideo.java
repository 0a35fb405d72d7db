package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Downloaded video of the old versions; OfflineVideo keeps its records in the same table.
 */
@DatabaseTable(tableName = "v_downloads")
public class DownloadVideo extends DownloadableVideo {

	private static final long serialVersionUID = 1L;
}
