/*
 * Shows the local-video tab in one auto-playing list with no paging footer. Offline downloads come
 * first, then downloaded zero-second videos, then downloaded kept videos. Each later source is
 * passed through LocalVideoUtils.removeRepeatVideos against the list built so far. refreshData
 * rebuilds the whole list from the three DAOs and sets the status view to empty or completion; it
 * runs when the view is created and when the screen calls it. The adapter outlives the view and is
 * rebound to each new list.
 */
package com.belvilor.android.vertical_szhj.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.LocalVideoUtils;
import com.belvilor.android.vertical_szhj.ui.MainActivity;
import com.belvilor.android.vertical_szhj.ui.adapters.LocalVideoListAdapter;
import com.belvilor.android.vertical_szhj.ui.extendviews.AutoPlayListView;
import com.belvilor.android.vertical_szhj.ui.extendviews.LoadStatusView;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地视频(tab 2): 已离线, 0秒和已下载的收藏视频
 */
public class LocalFragment extends BaseFragment {

	private LocalVideoListAdapter mAdapter;
	public AutoPlayListView mListView;
	private LoadStatusView mStatusView;
	private MainActivity mContext;

	public static BaseFragment getInstance() {
		return new LocalFragment();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layer_recom, null);
		mListView = (AutoPlayListView) view.findViewById(R.id.video_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.lsv_context);
		if (mAdapter == null) {
			// mContext comes from onAttach, which runs before onCreateView.
			mAdapter = new LocalVideoListAdapter(mContext, "pzerom");
		}
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);
		// Every local video is loaded at once, so the paging footer is hidden.
		mListView.setHideFooter();
		// Fills the list now that mStatusView exists, since refreshData returns early without it.
		refreshData();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (MainActivity) activity;
	}

	/**
	 * 重新读取本地视频: 离线在前, 其后是0秒视频和已下载的收藏
	 */
	@Override
	public void refreshData() {
		// Before onCreateView the adapter or the status view is missing, so a refresh from the
		// screen is skipped; the next onCreateView refreshes anyway.
		if (mAdapter == null || mStatusView == null) {
			return;
		}
		// A new list is built from the DAO's result so the addAll calls below work on this list,
		// not on the one the DAO returned.
		List<Video> videos = new ArrayList<Video>(OfflineVideoDao.getInstance().getDownloadVideos());
		// Zero-second videos are passed through removeRepeatVideos with the offline videos before
		// being appended.
		videos.addAll(LocalVideoUtils.removeRepeatVideos(videos, ZeromVideoDao.getInstance().getDownloadedList(true)));
		// Kept videos are checked against the offline and zero-second videos together, since
		// videos already holds both.
		videos.addAll(LocalVideoUtils.removeRepeatVideos(videos, KeepVideoDao.getInstance().getDownloadedList()));
		mAdapter.setList(videos);
		mAdapter.notifyDataSetChanged();
		mStatusView.setStatus(videos.isEmpty() ? LoadStatusView.Status.STATUS_EMPTY : LoadStatusView.Status.STATUS_COMPLETION);
	}

	public void refreshAdapter() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 滚动到第一个0秒视频
	 */
	public void smoothScrollToZeroms() {
		// Needs onCreateView to have run, since mAdapter and mListView are used unchecked.
		List<Video> videos = mAdapter.getList();
		for (int i = 0; i < videos.size(); i++) {
			// Scrolls to the first ZeromVideo row only; if there is none, nothing happens.
			if (videos.get(i) instanceof ZeromVideo) {
				mListView.smoothScrollToPosition(i);
				return;
			}
		}
	}

	@Override
	public void onFragmentResume() {
		Analytics.getInstance().onPageStart("pzerom");
		if (mListView != null) {
			mListView.playCurrentVideo();
		}
	}

	@Override
	public void onFragmentPause() {
		Analytics.getInstance().onPageEnd("pzerom");
		if (mListView != null) {
			mListView.stopPlayVideo();
		}
	}

	@Override
	public void destroy() {
		// Replaces the base destroy, so adapters stay attached and only playback is stopped.
		if (mListView != null) {
			mListView.stopPlayVideo();
		}
	}
}
