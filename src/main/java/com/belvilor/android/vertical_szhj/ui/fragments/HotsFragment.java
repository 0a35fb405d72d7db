/*
 * Shows the hot-video tab as an auto-playing list filled page by page from WaquAPI.NEW_VIDEOS.
 * requestLoadData runs a LoadDataTask that fetches 10 items and appends that page's videos, then
 * any ads, to the adapter. A first load moves the LoadStatusView through loading, completion,
 * empty or network error, while a more-load only ends the list footer's loading. The adapter
 * outlives the view, so a recreated view reuses rows already loaded, and the first request is sent
 * only when the adapter is created.
 */
package com.belvilor.android.vertical_szhj.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.VideosContent;
import com.belvilor.android.vertical_szhj.ui.MainActivity;
import com.belvilor.android.vertical_szhj.ui.adapters.HotsVideoListAdapter;
import com.belvilor.android.vertical_szhj.ui.extendviews.AutoPlayListView;
import com.belvilor.android.vertical_szhj.ui.extendviews.LoadStatusView;
import com.belvilor.android.vertical_szhj.ui.widget.ScrollOverListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 最热视频列表(tab 0), 分页数据来自NEW_VIDEOS
 */
public class HotsFragment extends BaseFragment implements ScrollOverListView.OnPullDownListener, LoadStatusView.OnLoadErrorListener {

	/**
	 * REQUEST_FIRST reports progress on the status view; REQUEST_MORE reports it on the list
	 * footer.
	 */
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;

	private HotsVideoListAdapter mAdapter;
	public AutoPlayListView mListView;
	private LoadStatusView mStatusView;
	private VideosContent mVideoContent;
	private MainActivity mContext;

	public static BaseFragment getInstance() {
		return new HotsFragment();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layer_recom, null);
		mListView = (AutoPlayListView) view.findViewById(R.id.video_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.lsv_context);

		// A reused adapter that still has no rows means the earlier first load brought nothing
		// back, so the new view opens in the network-error state, from which onError retries.
		if (mAdapter != null && CommonUtil.isEmpty(mAdapter.getList())) {
			mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
		}
		// The adapter and the first request are made once per fragment; later view recreations
		// rebind the existing adapter.
		if (mAdapter == null) {
			// mContext is set in onAttach, which the fragment lifecycle runs before onCreateView.
			mAdapter = new HotsVideoListAdapter(mContext, "ptop");
			requestLoadData(REQUEST_FIRST);
		}
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnPullDownListener(this);
		mStatusView.setLoadErrorListener(this);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (MainActivity) activity;
	}

	public void refreshAdapter() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFragmentResume() {
		Analytics.getInstance().onPageStart("ptop");
		if (mListView != null) {
			mListView.playCurrentVideo();
		}
	}

	@Override
	public void onFragmentPause() {
		Analytics.getInstance().onPageEnd("ptop");
		if (mListView != null) {
			mListView.stopPlayVideo();
		}
	}

	/**
	 * Replaces the base destroy, so adapters are not detached; only playback is stopped.
	 */
	@Override
	public void destroy() {
		if (mListView != null) {
			mListView.stopPlayVideo();
		}
	}

	@Override
	public void onMore() {
		requestLoadData(REQUEST_MORE);
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onError() {
		// A retry from the status view's error state repeats the first load, sent without a start
		// parameter.
		requestLoadData(REQUEST_FIRST);
	}

	/**
	 * Starts playback of the current list item when the delayed message arrives, checking first
	 * that the list view still exists.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mListView != null) {
				mListView.playCurrentVideo();
			}
		};
	};

	public void requestLoadData(int loadType) {
		new LoadDataTask(loadType).execute();
	}

	private final class LoadDataTask extends AsyncTask<Void, Void, String> {

		private int mLoadType;

		public LoadDataTask(int loadType) {
			mLoadType = loadType;
		}

		@Override
		protected void onPreExecute() {
			if (mLoadType == REQUEST_FIRST) {
				mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			ParamBuilder paramBuilder = new ParamBuilder();
			// Each request asks for 10 items.
			paramBuilder.append("size", 10);
			// A more-load made before any successful page has no last_post, so it is sent without
			// start and fetches the first page again.
			if (mLoadType == REQUEST_MORE && mVideoContent != null) {
				paramBuilder.append("start", mVideoContent.last_post);
			}
			return ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(paramBuilder.getParamList(), WaquAPI.NEW_VIDEOS));
		}

		@Override
		protected void onPostExecute(String json) {
			// The loading state or the footer is ended before the reply is parsed, so it ends
			// whether or not the reply is usable.
			if (mLoadType == REQUEST_FIRST) {
				mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			} else {
				mListView.loadMoreComplete();
			}
			VideosContent content = JsonUtil.fromJson(json, VideosContent.class);
			// Null content or an empty datas list goes to the else branch.
			if (content != null && !CommonUtil.isEmpty(content.datas)) {
				// Only a reply with videos replaces mVideoContent, so the next more-load continues
				// from the last good page's last_post.
				mVideoContent = content;
				// The videos are appended first and then the reply's ads, so ads follow that
				// page's videos.
				mAdapter.addAll(new ArrayList<Object>(content.datas));
				if (!CommonUtil.isEmpty(content.getAds())) {
					mAdapter.addAll(new ArrayList<Object>(content.getAds()));
				}
				mAdapter.notifyDataSetChanged();
				mListView.setShowFooter();
				// Playback is scheduled 100 ms later, only for the first page and only while the
				// hot tab is the selected tab.
				if (mLoadType == REQUEST_FIRST && mContext.getSelectTab() == MainActivity.TAB_HOTS) {
					mHandler.sendEmptyMessageDelayed(0, 100);
				}
			} else {
				// The empty or network-error state appears only when a first load leaves the list
				// with no rows; a failed more-load keeps the shown rows and just hides the footer.
				if (mLoadType == REQUEST_FIRST && CommonUtil.isEmpty(mAdapter.getList())) {
					// With a connection the empty reply shows the empty state; without one it
					// shows the network error.
					mStatusView.setStatus(NetworkUtil.isConnected(mContext) ? LoadStatusView.Status.STATUS_EMPTY : LoadStatusView.Status.STATUS_NET_ERROR);
				}
				mListView.setHideFooter();
			}
		}
	}
}
