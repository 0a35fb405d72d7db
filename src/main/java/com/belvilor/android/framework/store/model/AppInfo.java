package com.belvilor.android.framework.store.model;

import android.graphics.drawable.Drawable;

/**
 * A share target shown in the share chooser.
 */
public class AppInfo {

	public Drawable icon;

	public String label;

	public AppInfo(Drawable icon, String label) {
		this.icon = icon;
		this.label = label;
	}
}
