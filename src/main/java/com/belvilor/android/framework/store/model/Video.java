package com.belvilor.android.framework.store.model;

import com.belvilor.android.framework.store.dao.TopicDao;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.List;

/**
 * A video as the server sends it; the stored kinds extend it, one table each, keyed by wid.
 */
public class Video implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	public String wid;

	@DatabaseField
	public String title;

	/** Length in seconds. */
	@DatabaseField
	public int duration;

	@DatabaseField
	public String ctag;

	/** Media address on the server. */
	@DatabaseField
	public String url;

	@DatabaseField
	public long createTime;

	@DatabaseField
	public int watchCount;

	/** 2 hot, 3 new. */
	@DatabaseField
	public int sourceType;

	/** Stars shown for a hot video. */
	@DatabaseField
	public float hotness;

	/** Preloaded (zero-second) copy. */
	@DatabaseField
	public boolean predl;

	@DatabaseField
	public boolean loop;

	@DatabaseField
	public boolean slow;

	/** "width*height". */
	@DatabaseField
	public String videoSize;

	/** When the record was made (stored kinds). */
	@DatabaseField
	public long updateTime;

	/** Ties the analytics events of one play together. */
	public long sequenceId;

	public List<Topic> topics;

	public Video() {
	}

	/**
	 * Copies the video's fields into a new record made now.
	 */
	public Video(Video video) {
		wid = video.wid;
		title = video.title;
		duration = video.duration;
		ctag = video.ctag;
		url = video.url;
		createTime = video.createTime;
		watchCount = video.watchCount;
		sourceType = video.sourceType;
		hotness = video.hotness;
		predl = video.predl;
		loop = video.loop;
		slow = video.slow;
		videoSize = video.videoSize;
		topics = video.topics;
		updateTime = System.currentTimeMillis();
	}

	/**
	 * Records of the same kind are equal by wid, so a list drops the record a menu re-read.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && wid != null && wid.equals(((Video) o).wid);
	}

	@Override
	public int hashCode() {
		return wid == null ? 0 : wid.hashCode();
	}

	public long getUpdateTime() {
		return updateTime;
	}

	/**
	 * The video's topics; a stored video reads the ones saved for its wid.
	 */
	public List<Topic> getTopics() {
		if (topics == null && wid != null) {
			topics = TopicDao.getInstance().getTopics(wid);
		}
		return topics;
	}
}
