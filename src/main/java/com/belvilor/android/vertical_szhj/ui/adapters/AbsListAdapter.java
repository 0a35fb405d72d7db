package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base adapter over a list of items. The list view it feeds is kept in mView for subclasses that
 * need its scroll state.
 */
public abstract class AbsListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * setList keeps the caller's list itself, so changes through getList reach the caller too.
	 */
	protected List<T> mList = new ArrayList<T>();
	protected AbsListView mView;

	public AbsListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public List<T> getList() {
		return mList;
	}

	/**
	 * A null list shows no rows.
	 */
	public void setList(List<T> list) {
		mList = list;
	}

	/**
	 * Appends; the caller notifies the change.
	 */
	public void addAll(Collection<? extends T> list) {
		mList.addAll(list);
	}

	/**
	 * Empties the rows and tells the list view at once.
	 */
	public void clean() {
		mList = new ArrayList<T>();
		notifyDataSetChanged();
	}

	public void setAbsView(AbsListView view) {
		mView = view;
	}

	public AbsListView getAbsView() {
		return mView;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
