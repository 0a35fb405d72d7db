/*
 * Server-listed video record stored in s_video.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Video listed from the server.
 */
@DatabaseTable(tableName = "s_video")
public class ScanVideo extends Video {

	private static final long serialVersionUID = 1L;

	public ScanVideo() {
	}

	/**
	 * Goes through the Video copy constructor, so updateTime becomes now.
	 */
	public ScanVideo(Video video) {
		super(video);
	}
}
