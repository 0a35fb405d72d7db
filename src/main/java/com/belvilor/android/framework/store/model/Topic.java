package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * A topic as the server sends it; stored in v_topic under the wid of a stored video.
 */
@DatabaseTable(tableName = "v_topic")
public class Topic implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	public int id;

	/** The stored video the row belongs to. */
	@DatabaseField(index = true)
	public String wid;

	@DatabaseField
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

	/** Sub-topics, if any. */
	public List<Topic> children;
}
