package com.belvilor.android.vertical_szhj.ui.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * A page of a tabbed screen. The screen calls onFragmentResume and onFragmentPause when the page
 * is shown or left, refreshData when its data changed elsewhere, and destroy when it goes away.
 */
public abstract class BaseFragment extends Fragment {

	public abstract void onFragmentResume();

	public abstract void onFragmentPause();

	/**
	 * Rebinds the rows of every list in this page's view.
	 */
	public void refreshData() {
		if (getView() != null) {
			refreshLists(getView(), false);
		}
	}

	/**
	 * Detaches the adapters from the lists of this page's view.
	 */
	public void destroy() {
		if (getView() != null) {
			refreshLists(getView(), true);
		}
	}

	private void refreshLists(View view, boolean detach) {
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			if (detach) {
				list.setAdapter(null);
				return;
			}
			ListAdapter adapter = list.getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				refreshLists(group.getChildAt(i), detach);
			}
		}
	}
}
