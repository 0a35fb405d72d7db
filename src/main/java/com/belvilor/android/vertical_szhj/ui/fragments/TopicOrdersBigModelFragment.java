package com.belvilor.android.vertical_szhj.ui.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.VideosContent;
import com.belvilor.android.vertical_szhj.ui.TopicVideosActivity;
import com.belvilor.android.vertical_szhj.ui.adapters.TopicVideoListBigModelAdapter;
import com.belvilor.android.vertical_szhj.ui.extendviews.AutoPlayListView;
import com.belvilor.android.vertical_szhj.ui.extendviews.LoadStatusView;
import com.belvilor.android.vertical_szhj.ui.widget.ScrollOverListView;

/**
 * 话题排行榜大模式
 * Ranking list of one topic in the large autoplay layout, 5 per page from TOPIC_RANKINGS.
 */
public class TopicOrdersBigModelFragment extends BaseFragment implements
		ScrollOverListView.OnPullDownListener, LoadStatusView.OnLoadErrorListener {
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;
	private TopicVideosActivity mContext;
	public AutoPlayListView mListView;
	private LoadStatusView mStatusView;
	private TopicVideoListBigModelAdapter mAdapter;
	private VideosContent mVideosContent;
	private Topic mTopic;

	public static TopicOrdersBigModelFragment getInstance(Topic topic) {
		return new TopicOrdersBigModelFragment(topic);
	}
	
	/**
	 * For the system, which recreates the fragment with its arguments; the topic comes back from
	 * them in onAttach.
	 */
	public TopicOrdersBigModelFragment() {
	}

	/**
	 * The topic is kept in this field and in the arguments; it must be non-null because
	 * getRequestUrl reads mTopic.cid.
	 */
	public TopicOrdersBigModelFragment(Topic topic) {
		this.mTopic = topic;
		Bundle args = new Bundle();
		args.putSerializable("topic", topic);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (TopicVideosActivity) activity;
		mTopic = (Topic) getArguments().getSerializable("topic");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.layer_topic_recom_big_model, null);

		mListView = (AutoPlayListView) view.findViewById(R.id.v_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.v_status);
		// Only the first view creation loads; a recreated view reuses the adapter and its rows,
		// and the adapter follows the list of the current view.
		if (mAdapter == null) {
			mAdapter = new TopicVideoListBigModelAdapter(mContext, "pto");
			
			requestData(REQUEST_FIRST);
		}
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnPullDownListener(this);
		mStatusView.setLoadErrorListener(this);

		return view;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onMore() {
		requestData(REQUEST_MORE);
	}

	@Override
	public void onError() {
		requestData(REQUEST_FIRST);
	}

	@Override
	public void onFragmentResume() {
		Analytics.getInstance().onPageStart("pto");
		if (mListView != null) {
			mListView.playCurrentVideo();
		}
	}

	@Override
	public void onFragmentPause() {
		Analytics.getInstance().onPageEnd("pto");
		if(mListView != null){
			mListView.stopPlayVideo();
		}
	}

	@Override
	public void destroy() {
		// Dereferences mListView directly, so this must only be called after onCreateView.
		mListView.stopPlayVideo();
	}

	public void refreshAdapter(){
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 请求数据
	 */
	private void requestData(int loadType) {
		new RequestDataTask(loadType).execute();
	}

	private class RequestDataTask extends AsyncTask<Void, Void, String> {

		private int mLoadType;
		
		public RequestDataTask(int loadType){
			mLoadType = loadType;
		}

		private String getRequestUrl() {
			ParamBuilder paramBuilder = new ParamBuilder();
			paramBuilder.append("size", 5);
			// The ranking is scoped to the topic's cid; start continues from the last_post of the
			// last page with videos.
			paramBuilder.append("cid", mTopic.cid);
			if (mVideosContent != null) {
				paramBuilder.append("start", mVideosContent.last_post);
			}

			return WaquAPI.parseGetUrl(paramBuilder.getParamList(),
					WaquAPI.TOPIC_RANKINGS);
		}

		@Override
		protected void onPreExecute() {
			if (mLoadType == REQUEST_FIRST) {
				mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getRequestUrl();
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String json) {
			// Indicators stop before parsing, so they end on failure too.
			if(mLoadType == REQUEST_FIRST){
				mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			}else if(mLoadType == REQUEST_MORE){
				mListView.loadMoreComplete();
			}
			// Only a page with videos replaces this, so after a failed or empty response the next
			// request still continues after the last page shown.
			VideosContent content = JsonUtil.fromJson(json, VideosContent.class);
			if (content != null
					&& !CommonUtil.isEmpty(content.datas)) {
				mVideosContent = content;
				mAdapter.addAll(mVideosContent.datas);
				mAdapter.notifyDataSetChanged();
				mListView.setShowFooter();
				
				// Only while TAB_RANK is selected, the activity's handler gets message 1 100 ms after
				// the first page.
				if(mLoadType == REQUEST_FIRST && mContext.getSelectTab() == TopicVideosActivity.TAB_RANK)
					mContext.mHandler.sendEmptyMessageDelayed(1, 100);
			} else {
				if (mLoadType == REQUEST_FIRST) {
					// No data while connected shows empty; offline shows net error, whose tap
					// reloads the first page.
					mStatusView.setStatus(NetworkUtil.isConnected(mContext) ? LoadStatusView.Status.STATUS_EMPTY
							: LoadStatusView.Status.STATUS_NET_ERROR);
				}
				mListView.setHideFooter();
			}
		}
	}
}
