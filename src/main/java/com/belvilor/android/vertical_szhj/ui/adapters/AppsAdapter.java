/*
 * Binds each AppInfo from the inherited list into a share row, reusing the recycled view when the
 * list passes one.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.store.model.AppInfo;
import com.belvilor.android.vertical_szhj.R;

/**
 * Rows of the share chooser: each platform's icon and label.
 */
public class AppsAdapter extends AbsListAdapter<AppInfo> {

	public AppsAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the XML root's layout params are dropped; a reused
			// view only has its icon and label rebound.
			convertView = mInflater.inflate(R.layout.list_item_share_app, null);
		}
		AppInfo app = getList().get(position);
		((ImageView) convertView.findViewById(R.id.img_app_icon)).setImageDrawable(app.icon);
		((TextView) convertView.findViewById(R.id.tv_app_label)).setText(app.label);
		return convertView;
	}
}
