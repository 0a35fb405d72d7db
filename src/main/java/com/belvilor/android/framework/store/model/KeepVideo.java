package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Kept video; equal to another keep record of the same wid.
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

	@Override
	public boolean equals(Object o) {
		return o instanceof KeepVideo && wid != null && wid.equals(((KeepVideo) o).wid);
	}

	@Override
	public int hashCode() {
		return wid == null ? 0 : wid.hashCode();
	}
}
