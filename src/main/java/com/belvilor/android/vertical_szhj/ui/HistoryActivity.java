/*
 * Lists every history record whose title holds the search key and reloads the list on each text
 * change. The adapter gets the screen's refer. A row click opens PlayActivity on the whole
 * filtered list, starting at that row.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.adapters.HistoryListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 观看记录: recently played videos; each row's menu shares or deletes it.
 */
public class HistoryActivity extends BaseOwnerActivity implements AdapterView.OnItemClickListener {

	private HistoryListAdapter mAdapter;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		initView();
		loadData("");
	}

	public static void invoke(Context context) {
		context.startActivity(new Intent(context, HistoryActivity.class));
	}

	@Override
	public void initView() {
		super.initView();
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_history);
		// Rows are deleted one by one from their menu, so there is no edit mode.
		mTitleBar.mAction.setVisibility(View.GONE);
		mSearchEt.setHint(R.string.owner_search_history);
		mAdapter = new HistoryListAdapter(this, getRefer());
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void loadData(String key) {
		List<HisVideo> list = new ArrayList<HisVideo>();
		for (HisVideo video : HisVideoDao.getInstance().getVideos()) {
			// contains("") is true for any string, so the first load with an empty key keeps every
			// record that has a title. A record with a null title is never listed, whatever the
			// key. The order is whatever the DAO returns.
			if (video.title != null && video.title.contains(key)) {
				list.add(video);
			}
		}
		mAdapter.setList(list);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Header rows are subtracted so the index points into the adapter's list. Any failure
			// to open the player is only logged.
			PlayActivity.invoke(this, mAdapter.getList(), position - mListView.getHeaderViewsCount(), getRefer(), "");
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	public String getRefer() {
		return "phis";
	}
}
