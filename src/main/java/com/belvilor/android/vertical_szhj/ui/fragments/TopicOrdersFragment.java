/*
 * Shows a topic's ranking as a plain list of 10 videos per page from TOPIC_RANKINGS, filtered by
 * the topic's cid. requestData starts a RequestDataTask, which builds the URL from the last page
 * kept in mVideosContent and fetches it on a worker thread. Its onPostExecute appends the page to
 * the adapter and sets the status view and footer. The topic must reach onAttach through the
 * arguments, because getRequestUrl reads mTopic.cid during every request.
 */
package com.belvilor.android.vertical_szhj.ui.fragments;

import android.app.Activity;
import android.content.Context;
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
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.VideosContent;
import com.belvilor.android.vertical_szhj.ui.adapters.TopicVideoListAdapter;
import com.belvilor.android.vertical_szhj.ui.extendviews.LoadStatusView;
import com.belvilor.android.vertical_szhj.ui.widget.ScrollOverListView;

/**
 * 江湖热榜
 * Topic ranking list in the plain layout, 10 per page, with no autoplay.
 */
public class TopicOrdersFragment extends BaseFragment implements
		ScrollOverListView.OnPullDownListener, LoadStatusView.OnLoadErrorListener {
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;
	/**
	 * Kept as a plain Context, so any activity can host this list.
	 */
	private Context mContext;
	private ScrollOverListView mListView;
	private LoadStatusView mStatusView;
	private TopicVideoListAdapter mAdapter;
	/**
	 * Stays null until a page with videos arrives, so the first request carries no start.
	 */
	private VideosContent mVideosContent;
	private Topic mTopic;

	public static TopicOrdersFragment getInstance(Topic topic) {
		return new TopicOrdersFragment(topic);
	}

	/**
	 * For the system, which recreates the fragment with its arguments; the topic comes back from
	 * them in onAttach.
	 */
	public TopicOrdersFragment() {
	}

	/**
	 * The topic must be non-null and Serializable: it goes into the arguments bundle, and its cid
	 * is read for every request.
	 */
	public TopicOrdersFragment(Topic topic) {
		this.mTopic = topic;
		Bundle args = new Bundle();
		args.putSerializable("topic", topic);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// Reassigns mTopic from the arguments on each attach. An instance made with the empty
		// constructor needs arguments set, because getArguments() is otherwise null.
		mTopic = (Topic) getArguments().getSerializable("topic");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layer_topic_recom, null);

		mListView = (ScrollOverListView) view.findViewById(R.id.v_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.v_status);
		// Only the first view creation loads data; a recreated view reuses the adapter and its
		// rows.
		if (mAdapter == null) {
			mAdapter = new TopicVideoListAdapter(mContext, "pto");
			requestData(REQUEST_FIRST);
		}
		mListView.setAdapter(mAdapter);
		mListView.setOnPullDownListener(this);
		mStatusView.setLoadErrorListener(this);

		return view;
	}

	/**
	 * Pull-down refresh does nothing; only onMore adds pages.
	 */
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
		// Only page analytics here, since this layout has no autoplay.
		Analytics.getInstance().onPageStart("pto");
	}

	@Override
	public void onFragmentPause() {
		Analytics.getInstance().onPageEnd("pto");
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
			// Each page holds 10 videos.
			paramBuilder.append("size", 10);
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
			} else {
				if (mLoadType == REQUEST_FIRST) {
					// Any failed or empty first page shows the network error state, whether or not
					// the device is connected.
					mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
				}
				// The footer is hidden after any failed or empty page, including a load-more page.
				mListView.setHideFooter();
			}
		}
	}
}
