package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Offlined video, kept until it expires.
 */
@DatabaseTable(tableName = "v_offline")
public class OfflineVideo extends DownloadableVideo {

	private static final long serialVersionUID = 1L;

	public OfflineVideo() {
	}

	public OfflineVideo(Video video) {
		super(video);
	}
}
