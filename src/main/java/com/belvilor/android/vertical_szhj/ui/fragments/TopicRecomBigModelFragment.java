/*
 * Shows a topic's videos as a paged list that plays videos automatically, inside
 * TopicVideosActivity. onCreateView creates the adapter once and starts the first load. After
 * that, reaching the list end (onMore) and the status view's retry (onError) start further loads
 * through RequestDataTask, which fetches in the background and appends results on the UI thread.
 * mVideosContent keeps the last page that had videos and supplies the start cursor for the next
 * request. The resume and pause hooks pair analytics page start and end with starting and stopping
 * playback.
 */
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
 * The list calls onRefresh and onMore through the pull-down listener, and the status view calls
 * onError when the user retries.
 */
public class TopicRecomBigModelFragment extends BaseFragment implements ScrollOverListView.OnPullDownListener, LoadStatusView.OnLoadErrorListener{

	/**
	 * Stays null until onCreateView runs, which is why the resume and pause hooks check it before
	 * touching playback.
	 */
	public AutoPlayListView mListView;
	private LoadStatusView mStatusView;

	/**
	 * REQUEST_FIRST drives the full-screen status view, while REQUEST_MORE only drives the list
	 * footer.
	 */
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;

	/**
	 * Null until the first page with videos arrives; from then on, its last_post is sent as the
	 * start of the next request.
	 */
	private VideosContent mVideosContent;
	private Topic mTopic;

	private TopicVideoListBigModelAdapter mAdapter;
	/**
	 * Typed as TopicVideosActivity because onPostExecute reads its selected tab and posts to its
	 * handler, so attaching to any other activity throws ClassCastException.
	 */
	private TopicVideosActivity mContext;

	public static TopicRecomBigModelFragment getInstance(Topic topic) {
		 return new TopicRecomBigModelFragment(topic);
	}

	/**
	 * For the system, which recreates the fragment with its arguments; the topic comes back from
	 * them in onAttach.
	 */
	public TopicRecomBigModelFragment() {
	}

	/**
	 * Stores the topic both in the field and in the arguments, so a fragment rebuilt through the
	 * empty constructor gets the same topic in onAttach.
	 */
	public TopicRecomBigModelFragment(Topic topic) {
		mTopic = topic;
		Bundle args = new Bundle();
		args.putSerializable("topic", topic);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (TopicVideosActivity) activity;
		// Reads the topic back from the arguments, which is the only way it is set after
		// recreation.
		mTopic = (Topic) getArguments().getSerializable("topic");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layer_topic_recom_big_model, null);
		mListView = (AutoPlayListView) view.findViewById(R.id.v_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.v_status);

		// The adapter outlives the view, so a recreated view reuses the loaded items, and the
		// adapter follows the list of the current view. The first request is only sent once per
		// fragment instance.
		if (mAdapter == null) {
			mAdapter = new TopicVideoListBigModelAdapter(mContext, "ptr");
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

		// A retry repeats the first load, so the loading status appears again.
		requestData(REQUEST_FIRST);
	}

	@Override
	public void onFragmentResume() {
		// Uses the same page name as onPageEnd in onFragmentPause, so the two calls bracket the
		// visible time.
		Analytics.getInstance().onPageStart("ptr");

		if (mListView != null) {
			mListView.playCurrentVideo();
		}
	}

	@Override
	public void onFragmentPause() {
		Analytics.getInstance().onPageEnd("ptr");
		if (mListView != null) {
			mListView.stopPlayVideo();
		}
	}

	@Override
	public void destroy() {
		mListView.stopPlayVideo();
	}

	/**
	 * Redraws the current items without fetching anything, and does nothing before onCreateView
	 * has created the adapter.
	 */
	public void refreshAdapter() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
    
    private void requestData(int loadType) {
    	// Each load needs a new task, because an AsyncTask instance can run only once.
    	new RequestDataTask(loadType).execute();
    }
    
    private class RequestDataTask extends AsyncTask<Void, Void, String> {
    	
    	private int mLoadType;
    	
    	public RequestDataTask(int loadType) {
    		mLoadType = loadType;
    	}
    	
    	private String getRequestUrl() {
    		ParamBuilder builder = new ParamBuilder();
			builder.append("cid", mTopic.cid);
			// For example, the first request sends cid and size=5, and after a page arrives the
			// next request also sends start set to that page's last_post.
			builder.append("size", 5);
    		// The first page has no start. Each later page continues from last_post of the last
    		// page with videos.
    		if (mVideosContent != null) {
    			builder.append("start", mVideosContent.last_post);
    		}
			return WaquAPI.parseGetUrl(builder.getParamList(), WaquAPI.PREVIOUS_VIDEOS);
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		// A load-more keeps the list visible instead of covering it with the loading status.
    		if (mLoadType == REQUEST_FIRST) {
    			mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
    		}
    	}

		@Override
		protected String doInBackground(Void... params) {
			String url = getRequestUrl();
			System.out.println("topic videos url = " + url);
			// Blocking call on the worker thread, and its response string is handed to
			// onPostExecute on the UI thread.
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String result) {
    		// The loading state ends before parsing, whether or not the response is usable.
    		if (mLoadType == REQUEST_FIRST) {
    			mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
    		} else if (mLoadType == REQUEST_MORE) {
    			mListView.loadMoreComplete();
    		}

			// Only a page with videos replaces the paging state, so after a failed or empty
			// response the next request still continues after the last page shown.
			VideosContent content = JsonUtil.fromJson(result, VideosContent.class);
			if (content == null || CommonUtil.isEmpty(content.datas)) {
				if (mLoadType == REQUEST_FIRST) {
					// When nothing arrives on the first load, a connected device shows the empty
					// status and a disconnected one shows the network error.
					mStatusView.setStatus(NetworkUtil.isConnected(mContext) ? LoadStatusView.Status.STATUS_EMPTY : LoadStatusView.Status.STATUS_NET_ERROR);
				}
				mListView.setHideFooter();
			} else {
				mVideosContent = content;
				// Appends to the adapter's items, so pages accumulate in request order.
				mAdapter.addAll(mVideosContent.datas);
				mAdapter.notifyDataSetChanged();

				mListView.setShowFooter();

				// on first load with this tab selected, ask the activity to start playback shortly
				if (mLoadType == REQUEST_FIRST && mContext.getSelectTab() == TopicVideosActivity.TAB_REC) {
					mContext.mHandler.sendEmptyMessageDelayed(1, 100);
				}
			}
    	}
    }
}
