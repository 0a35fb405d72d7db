package com.belvilor.android.framework.store.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Favourite video of the old versions.
 */
@DatabaseTable(tableName = "v_fav")
public class FavVideo extends Video {

	private static final long serialVersionUID = 1L;
}
