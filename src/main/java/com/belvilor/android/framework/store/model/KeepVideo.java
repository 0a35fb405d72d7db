package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Kept video.
 */
@DatabaseTable(tableName = "v_keep")
public class KeepVideo extends DownloadableVideo {

	private static final long serialVersionUID = 1L;

	/** 0 the link only, 1 file deleted, 2 the file too. */
	@DatabaseField
	public int keepDownload;

	public KeepVideo() {
	}

	public KeepVideo(Video video) {
		super(video);
	}
}
