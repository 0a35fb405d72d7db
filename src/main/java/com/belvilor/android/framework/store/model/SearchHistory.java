package com.belvilor.android.framework.store.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A searched keyword and when it was last searched.
 */
@DatabaseTable(tableName = "s_history")
public class SearchHistory {

	@DatabaseField(id = true)
	public String keyword;

	@DatabaseField
	public long time;
}
