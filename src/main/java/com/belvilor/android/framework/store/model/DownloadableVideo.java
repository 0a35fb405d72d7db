package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * A stored video whose file is downloaded.
 */
public class DownloadableVideo extends Video {

	private static final long serialVersionUID = 1L;

	/** downloadStatus: 0 waiting, 1 downloading, 2 paused, 3 downloaded, 4 failed. */
	public static final int STATUS_DOWNLOADED = 3;

	/** 1 once shown in the local list. */
	@DatabaseField
	public int scaned;

	@DatabaseField
	public int downloadStatus;

	public DownloadableVideo() {
	}

	public DownloadableVideo(Video video) {
		super(video);
	}
}
