/*
 * Preloaded video record stored in z_video.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Zero-second (preloaded) video.
 */
@DatabaseTable(tableName = "z_video")
public class ZeromVideo extends DownloadableVideo {

	private static final long serialVersionUID = 1L;

	public ZeromVideo() {
	}

	/**
	 * Goes through the Video copy constructor, so updateTime becomes now.
	 */
	public ZeromVideo(Video video) {
		super(video);
	}
}
