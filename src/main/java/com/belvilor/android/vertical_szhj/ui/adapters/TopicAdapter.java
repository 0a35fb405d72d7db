/*
 * Binds each topic's name into a row whose root view is itself the TextView.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.vertical_szhj.R;

/**
 * Topic names for the search result topic strip.
 */
public class TopicAdapter extends AbsListAdapter<Topic> {

	public TopicAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with the parent but not attached, so the XML layout params apply.
			convertView = mInflater.inflate(R.layout.list_item_search_topic, parent, false);
		}
		((TextView) convertView).setText(mList.get(position).name);
		return convertView;
	}
}
