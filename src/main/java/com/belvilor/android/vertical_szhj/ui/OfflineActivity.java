/*
 * Lists offlined videos from OfflineVideoDao filtered by a title search key, with a search hint
 * that carries the result count and a top tip with the count of newly downloaded records from
 * DownloadVideoDao. Tapping an item plays the whole list from that position, and back leaves edit
 * mode before it leaves the screen.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.ui.adapters.OfflineVideoListAdapter;
import com.belvilor.android.vertical_szhj.ui.adapters.VideoListAdapter;

import java.util.List;

/**
 * 已离线列表
 */
public class OfflineActivity extends BaseOwnerActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        VideoListAdapter.OnSelectDeleteListener {

    private OfflineVideoListAdapter mAdapter;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		initView();
		// Loading comes before showSpaceTip because the tip is hidden whenever the adapter is
		// empty.
		loadData("");
		showSpaceTip();
	}

	public static void invoke(Context context) {
		Intent i = new Intent(context, OfflineActivity.class);
		context.startActivity(i);
	}

	@Override
	public void initView() {
		super.initView();
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_offline);
		mAdapter = new OfflineVideoListAdapter(this);
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mDeleteTv.setOnClickListener(this);
		mSelectTv.setOnClickListener(this);
        mAdapter.setOnSelectDeleteListener(this);
	}

	@Override
	public void loadData(String key) {
		// Each load rebuilds the hint from the new count; analytics are sent only for a non-empty
		// key.
		mAdapter.setList(OfflineVideoDao.getInstance().getVideosForTitleLike(key, false));
		mAdapter.notifyDataSetChanged();
		showSearchTip();
		if(!TextUtils.isEmpty(key)) {
			Analytics.getInstance().event("ffht","key:"+key);
		}
	}
	
	private void showSearchTip() {
		StringBuilder hintHtml = new StringBuilder();
		hintHtml.append("<font color='#7c7c7c'>").append("快速查寻离线的").append("</font>");
		// The blue count appears only when results exist; e.g. 4 results put "4个" between the gray
		// prefix and suffix.
		if(mAdapter.getCount() > 0){
			hintHtml.append("<font color='#2aa7e7'>").append(mAdapter.getCount()).append("个").append("</font>");
		}
		hintHtml.append("<font color='#7c7c7c'>").append("视频").append("</font>");
		mSearchEt.setHint(Html.fromHtml(hintHtml.toString()));
	}

	@Override
	public void onItemClick(AdapterView<?> viewAdapter, View view, int position, long id) {
		try {
            // Header rows are subtracted; e.g. with one header, tapping position 3 plays index 2.
            // Failures are logged, not thrown.
            PlayActivity.invoke(this, mAdapter.getList(), position-mListView.getHeaderViewsCount(), getRefer(), "");
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public void showSpaceTip() {
		StringBuilder sb = new StringBuilder();
		// The tip shows only when the list is non-empty and downloaded records exist, e.g.
		// "新离线2个视频" for two.
		if (mAdapter.getCount() == 0) {
			mTopTip.setVisibility(View.GONE);
		} else {
			List<DownloadVideo> dv = DownloadVideoDao.getInstance().getDownloadedList();
			if (dv.size() == 0) {
				mTopTip.setVisibility(View.GONE);
			} else {
				sb.append("新离线").append(dv.size()).append("个视频");
				mTopTip.setText(sb.toString());
				showTopTip();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// In edit mode, back leaves edit mode, restores the action label and hides the delete bar
		// instead of closing.
		if (mAdapter != null && mAdapter.getEditModel()) {
			mAdapter.setEditModel(false);
			mTitleBar.mAction.setText(R.string.action_delete);
			mDeleteContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void select() {
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Refreshes on REQUEST_FLAG_TOPIC_VIDEOS whatever the result code.
		if ( requestCode == Constants.REQUEST_FLAG_TOPIC_VIDEOS && mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
    }

    @Override
    protected void onDestroy() {
        // The adapter's handler is released before super.onDestroy.
        mAdapter.releaseHandler();
        super.onDestroy();
    }

    @Override
	public String getRefer() {
		return "pfo";
	}
}
