/*
 * A liked topic stored in my_topic, copied from a server Topic.
 */
package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A liked topic, one row per cid.
 */
@DatabaseTable(tableName = "my_topic")
public class MyTopic {

	/**
	 * cid is the primary key, so each topic id holds one row.
	 */
	@DatabaseField(id = true)
	public String cid;

	@DatabaseField
	public String name;

	@DatabaseField
	public int videoCount;

	@DatabaseField
	public long lastUpdate;

	@DatabaseField
	public int likeCount;

	@DatabaseField
	public boolean liked;

	public MyTopic() {
	}

	/**
	 * Copies the topic's content fields but not its row id, wid or children, so the same topic
	 * liked from different videos maps to one row.
	 */
	public MyTopic(Topic topic) {
		cid = topic.cid;
		name = topic.name;
		videoCount = topic.videoCount;
		lastUpdate = topic.lastUpdate;
		likeCount = topic.likeCount;
		liked = topic.liked;
	}
}
