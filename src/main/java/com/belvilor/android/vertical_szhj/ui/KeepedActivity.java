/*
 * Loads every kept video, filters it by title and sorts it newest first. The select and delete
 * buttons act on the adapter's edit list. After each change of selection or mode, select()
 * refreshes both labels; the adapter also calls select() as its OnSelectDeleteListener. Back
 * leaves edit mode before it closes the screen.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.adapters.KeepedListAdapter;
import com.belvilor.android.vertical_szhj.ui.adapters.VideoListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 收藏列表: edit mode selects downloaded videos and deletes their files, keeping the records.
 */
public class KeepedActivity extends BaseOwnerActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		VideoListAdapter.OnSelectDeleteListener {

	private KeepedListAdapter mAdapter;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		initView();
		loadData("");
	}

	public static void invoke(Context context) {
		context.startActivity(new Intent(context, KeepedActivity.class));
	}

	@Override
	public void initView() {
		super.initView();
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_keeped);
		mSearchEt.setHint(R.string.owner_search_keeped);
		mAdapter = new KeepedListAdapter(this);
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mDeleteTv.setOnClickListener(this);
		mSelectTv.setOnClickListener(this);
		mAdapter.setOnSelectDeleteListener(this);
	}

	/**
	 * Kept videos whose title holds key, the latest kept first.
	 */
	@Override
	public void loadData(String key) {
		List<KeepVideo> list = new ArrayList<KeepVideo>();
		for (KeepVideo video : KeepVideoDao.getInstance().getAll(KeepVideo.class)) {
			if (video.title != null && video.title.contains(key)) {
				list.add(video);
			}
		}
		Collections.sort(list, new Comparator<KeepVideo>() {
			@Override
			public int compare(KeepVideo v1, KeepVideo v2) {
				// The arguments are swapped so the larger updateTime comes first; for example,
				// times 5 and 9 sort as 9, 5. Long.compare cannot overflow the way a difference
				// cast to int could.
				return Long.compare(v2.updateTime, v1.updateTime);
			}
		});
		mAdapter.setList(list);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			PlayActivity.invoke(this, mAdapter.getList(), position - mListView.getHeaderViewsCount(), getRefer(), "");
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected void switchEditModel() {
		super.switchEditModel();
		// After the base class toggles the mode and, on leaving, clears the selection, the labels
		// are refreshed; leaving edit mode therefore shows a count of zero.
		select();
	}

	@Override
	public void onClick(View v) {
		if (v == mSelectTv) {
			// The select button toggles: if every downloaded video is selected it clears the
			// selection, otherwise it selects all.
			if (isAllSelected()) {
				mAdapter.unSelectAll();
			} else {
				mAdapter.selectAll();
			}
			select();
		} else if (v == mDeleteTv) {
			deleteSelectedFiles();
		}
	}

	/**
	 * The selected videos lose their downloaded file and stay kept as links; edit mode ends.
	 */
	private void deleteSelectedFiles() {
		for (Video video : mAdapter.getEditList()) {
			KeepVideo kv = (KeepVideo) video;
			// keepDownload is set to 1 and stored before the file is removed. The switchEditModel
			// call after the loop then clears the edit list this loop walks.
			kv.keepDownload = 1;
			KeepVideoDao.getInstance().update(kv);
			FileHelper.deleteVideoForDir(kv.wid, FileHelper.getRealDownloadsDir());
		}
		switchEditModel();
	}

	private boolean isAllSelected() {
		int count = mAdapter.getEditList().size();
		// The selected count is compared with the downloaded list, not with every row, and an
		// empty selection never counts as all. For example, 3 selected of 3 downloaded is all, but
		// 0 of 0 is not.
		return count > 0 && count == mAdapter.getDownloadedList().size();
	}

	/**
	 * Shows the selected count on the delete button and what the select button will do.
	 */
	@Override
	public void select() {
		mDeleteTv.setText(getString(R.string.owner_delete_count, mAdapter.getEditList().size()));
		mSelectTv.setText(isAllSelected() ? R.string.owner_unselect_all : R.string.owner_select_all);
	}

	@Override
	public void onBackPressed() {
		if (mAdapter != null && mAdapter.getEditModel()) {
			switchEditModel();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		mAdapter.releaseHandler();
		super.onDestroy();
	}

	@Override
	public String getRefer() {
		return "pkeep";
	}
}
