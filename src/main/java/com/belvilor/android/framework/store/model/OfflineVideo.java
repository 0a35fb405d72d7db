package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Offlined video, kept until it expires; the table of the old versions' downloads (DownloadVideo).
 */
@DatabaseTable(tableName = "v_downloads")
public class OfflineVideo extends DownloadableVideo {

	private static final long serialVersionUID = 1L;

	public OfflineVideo() {
	}

	public OfflineVideo(Video video) {
		super(video);
	}
}
