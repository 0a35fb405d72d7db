package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Played video (history).
 */
@DatabaseTable(tableName = "v_his")
public class HisVideo extends Video {

	private static final long serialVersionUID = 1L;

	/** 1 when played from a local file. */
	@DatabaseField
	public int localWatch;

	/** Longest watch in seconds. */
	@DatabaseField
	public long maxWatchDuration;

	public HisVideo() {
	}

	public HisVideo(Video video) {
		super(video);
	}
}
