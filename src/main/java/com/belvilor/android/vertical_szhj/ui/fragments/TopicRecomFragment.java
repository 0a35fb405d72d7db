/*
 * Shows a topic's videos as a paged plain list, without autoplay. onCreateView creates the adapter
 * once and starts the first load, and reaching the list end (onMore) or retrying from the status
 * view (onError) starts further loads through RequestDataTask. The task builds the URL on a worker
 * thread and fetches it there, then on the UI thread appends a non-empty page to the adapter.
 * mVideosContent keeps the last page that had videos and supplies the start cursor for the next
 * page.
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

public class TopicRecomFragment extends BaseFragment implements ScrollOverListView.OnPullDownListener, LoadStatusView.OnLoadErrorListener{

	private ScrollOverListView mListView;
	private LoadStatusView mStatusView;

	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;

	private Topic mTopic;
	private VideosContent mVideosContent;

	private TopicVideoListAdapter mAdapter;
	/**
	 * Only a plain Context is needed here, since the adapter is the only thing that uses it.
	 */
	private Context mContext;

	public static TopicRecomFragment getInstance(Topic topic) {
		return new TopicRecomFragment(topic);
	}

	/**
	 * For the system, which recreates the fragment with its arguments; the topic comes back from
	 * them in onAttach.
	 */
	public TopicRecomFragment() {
	}

	/**
	 * Puts the topic into the arguments as well, so the empty constructor used on recreation can
	 * recover it in onAttach.
	 */
	public TopicRecomFragment(Topic topic) {
		mTopic = topic;
		Bundle args = new Bundle();
		args.putSerializable("topic", topic);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// Overwrites the field with the arguments' copy, so both construction paths end with the
		// same source.
		mTopic = (Topic) getArguments().getSerializable("topic");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layer_topic_recom, null);
		mListView = (ScrollOverListView) view.findViewById(R.id.v_list);
		mStatusView = (LoadStatusView) view.findViewById(R.id.v_status);

		if (mAdapter == null) {
			mAdapter = new TopicVideoListAdapter(mContext, "ptr");
			requestData(REQUEST_FIRST);
		}

		mListView.setAdapter(mAdapter);
		mListView.setOnPullDownListener(this);
		mStatusView.setLoadErrorListener(this);
		return view;
	}

	@Override
	public void onFragmentResume() {
		// Only records analytics; this list has no playback to start or stop.
		Analytics.getInstance().onPageStart("ptr");
	}

	@Override
	public void onFragmentPause() {
		Analytics.getInstance().onPageEnd("ptr");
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
		// A retry reloads as a first request, so the full-screen loading status shows again.
		requestData(REQUEST_FIRST);
	}

	private void requestData(int loadType) {
		// A fresh task per load, since an AsyncTask can execute only once.
		new RequestDataTask(loadType).execute();
	}
	
	public void refreshAdapter() {
		// Does nothing until onCreateView has created the adapter.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
    
    private class RequestDataTask extends AsyncTask<Void, Void, String> {
    	
    	private int mLoadType;
    	
    	public RequestDataTask(int loadType) {
    		mLoadType = loadType;
    	}
    	
    	private String getRequestUrl() {
    		ParamBuilder builder = new ParamBuilder();
    		// Ten videos per page. Unlike the autoplay list, the topic's cid is not a parameter
    		// here but goes into the TOPIC_VIDEOS path through String.format.
    		builder.append("size", 10);
    		// Without a previous page the request starts from the beginning. Later pages
    		// continue from the last_post of the last page with videos.
    		if (mVideosContent != null) {
    			builder.append("start", mVideosContent.last_post);
    		}
    		return WaquAPI.parseGetUrl(builder.getParamList(), String.format(WaquAPI.TOPIC_VIDEOS, mTopic.cid));
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		// Load-more requests leave the list on screen and only use its footer.
    		if (mLoadType == REQUEST_FIRST) {
    			mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
    		}
    	}

		@Override
		protected String doInBackground(Void... params) {
			String url = getRequestUrl();
			System.out.println("topic videos url = " + url);
			// Runs the blocking fetch off the UI thread, and the response string goes to
			// onPostExecute.
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String result) {
    		// The loading indicator for this load type is cleared before the response is parsed.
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
					// An empty first page always shows the network error status here, with no
					// connectivity check to tell it apart from a page with no videos.
					mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
				}
				// Hides the load-more footer once a page brings nothing.
				mListView.setHideFooter();
			} else {
				mVideosContent = content;
				// New videos are appended after those already shown, keeping the earlier pages.
				mAdapter.addAll(mVideosContent.datas);
				mAdapter.notifyDataSetChanged();
				
				mListView.setShowFooter();
			}
    	}
    }
}
