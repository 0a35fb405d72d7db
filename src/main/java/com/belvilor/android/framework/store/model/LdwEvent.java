package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One listed-video view waiting to be reported in an "ldw" event.
 */
@DatabaseTable(tableName = "ldw")
public class LdwEvent {

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String wid;

	@DatabaseField
	public String ctag;

	/** Hash of the listed video object. */
	@DatabaseField
	public int hash;

	@DatabaseField(index = true)
	public String refer;

	/** 1 once reported. */
	@DatabaseField
	public int isSend;

	@DatabaseField
	public int position;

	@DatabaseField
	public int offlineable;

	@DatabaseField
	public int keepable;

	@DatabaseField
	public int autoOffline;

	public LdwEvent() {
	}

	public LdwEvent(String wid, String ctag, int hash, String refer) {
		this.wid = wid;
		this.ctag = ctag;
		this.hash = hash;
		this.refer = refer;
	}
}
