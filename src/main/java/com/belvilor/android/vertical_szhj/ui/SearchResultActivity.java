/*
 * Shows paged video search results for a keyword that arrives in the Intent, and lets the user
 * narrow them by topic or start a new search from the title bar's text field, voice input or
 * history list. Every load goes through LoadDataTask: it records its request type in
 * mCurrentRequestType, builds the query from mKeyword, mTopicId and the last_pos of
 * mSearchContent, fetches it off the main thread, and then either replaces or appends the
 * adapter's rows. mSearchContent holds the last parsed response and also acts as the paging
 * cursor, so handlerSearch and the topic strip reset it before a fresh load. The first page of a
 * keyword also fills the topic strip, whose leading "all" entry removes the filter.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.SearchContent;
import com.belvilor.android.vertical_szhj.share.sina.SinaAgent;
import com.belvilor.android.vertical_szhj.ui.adapters.SearchAdapter;
import com.belvilor.android.vertical_szhj.ui.adapters.TopicAdapter;
import com.belvilor.android.vertical_szhj.ui.extendviews.HListView;
import com.belvilor.android.vertical_szhj.ui.extendviews.LoadStatusView;
import com.belvilor.android.vertical_szhj.ui.extendviews.LoadStatusView.Status;
import com.belvilor.android.vertical_szhj.ui.extendviews.SearchTitleView;
import com.belvilor.android.vertical_szhj.ui.extendviews.TopicView;
import com.belvilor.android.vertical_szhj.ui.widget.ScrollOverListView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends BaseActivity implements
		View.OnClickListener, ScrollOverListView.OnPullDownListener,
		AdapterView.OnItemClickListener, LoadStatusView.OnLoadErrorListener {

	/**
	 * Request types. REQUEST_FIRST and REQUEST_TOPIC replace the whole list behind the loading
	 * view, while REQUEST_MORE appends one page below the rows already shown.
	 */
	private static final int REQUEST_FIRST = 0;
	private static final int REQUEST_MORE = 1;
	private static final int REQUEST_TOPIC = 2;

	private SearchTitleView mSearchTitleView;
	private HListView mHListView;
	private TopicView mTopicView;
	private ScrollOverListView mListView;
	private LoadStatusView mLoadStatusView;
	private SearchAdapter mAdapter;
	private TopicAdapter mTopicAdapter;
	private SearchContent mSearchContent;

	private String mRefer;
	private String mKeyword;
	private String mTopicId;
	/**
	 * Set by each LoadDataTask constructor. onPostExecute and onError read it to decide how to
	 * treat a response or a retry.
	 */
	private int mCurrentRequestType = REQUEST_FIRST;

	/**
	 * The extras are stored under the same "keyword" and "refer" keys that initExtra reads back.
	 */
	public static void invoke(Context context, String key, String refer) {
		Intent intent = new Intent(context, SearchResultActivity.class);
		intent.putExtra("refer", refer);
		intent.putExtra("keyword", key);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_global_sreach_result);

		// The order matters. initView needs mKeyword from initExtra to fill the title, and the
		// first request needs the views from initView because onPreExecute hides the list and
		// shows the loading state.
		initExtra();
		initView();
		requestData(REQUEST_FIRST);
		registListener();
		Analytics.getInstance().event("search",
				"kw:" + mKeyword, "refer:" + mRefer);
	}

	@Override
	public String getRefer() {
		return "psresult";
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		handlerBack();
	}

	/**
	 * Back first closes the suggestion list if it is showing, and it finishes the screen only when
	 * that list is already hidden.
	 */
	private void handlerBack() {
		if (mSearchTitleView.mListArea.getVisibility() == View.VISIBLE)
			mSearchTitleView.mListArea.setVisibility(View.GONE);
		else
			finish();
	}

	/**
	 * An empty keyword only shows a toast. Otherwise a fresh first-page load starts, the
	 * suggestion list is hidden, the keyword is saved to search history and the keyboard is
	 * closed.
	 */
	private void handlerSearch(String keyword) {
		if (TextUtils.isEmpty(keyword)) {
			CommonUtil.showToast(SearchResultActivity.this,
					R.string.search_search_tips, Toast.LENGTH_SHORT);
		} else {
			// Resets the paging offset so the new keyword starts again from 0, with no topic filter.
			if (mSearchContent != null)
				mSearchContent.last_pos = 0;
			mTopicId = null;
			mKeyword = keyword;
			mAdapter.clean();
			requestData(REQUEST_FIRST);
			mSearchTitleView.setShowSearchResult(false);
			mSearchTitleView.mListArea.setVisibility(View.GONE);
			mSearchTitleView.mSearchHistoryDao.save(keyword);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(
						mSearchTitleView.mKeywordEdit.getWindowToken(), 0);
			}
		}
	}

	private void initExtra() {
		mRefer = getIntent().getStringExtra("refer");
		mKeyword = getIntent().getStringExtra("keyword");
	}

	private void initView() {
		mHListView = (HListView) findViewById(R.id.h_list_view);
		mListView = (ScrollOverListView) findViewById(R.id.sov_list);
		mLoadStatusView = (LoadStatusView) findViewById(R.id.lsv_context);
		mSearchTitleView = (SearchTitleView) findViewById(R.id.v_search_title);
		mTopicView = (TopicView) findViewById(R.id.v_topic_view);
		// The adapter gets this screen's refer, "psresult".
		mAdapter = new SearchAdapter(this, getRefer());
		mListView.setAdapter(mAdapter);

		// The topic adapter is attached to mHListView only in setTopics, once a first-page
		// response carries topics.
		mTopicAdapter = new TopicAdapter(this);

		mSearchTitleView.setKeyword(mKeyword);
	}

	private void registListener() {
		mListView.setOnPullDownListener(this);
		mListView.setOnItemClickListener(this);
		mLoadStatusView.setLoadErrorListener(this);
		mSearchTitleView.mBackImg.setOnClickListener(this);
		mSearchTitleView.mVoiceSearchBtn.setOnClickListener(this);
		mSearchTitleView.mSearchActionBtn.setOnClickListener(this);
		mSearchTitleView.mSearchTipListView.setOnItemClickListener(this);
		mSearchTitleView.mKeywordEdit.setOnEditorActionListener(mEditorActionListener);
		mHListView.setOnItemClickListener(mOnItemClickListener);
	}

	/**
	 * The task constructor writes type into mCurrentRequestType on the calling thread before
	 * execute starts the background work.
	 */
	private void requestData(int type) {
		new LoadDataTask(type).execute();
	}

	@Override
	public void onClick(View v) {
		if (v == mSearchTitleView.mBackImg) {
			handlerBack();
		} else if (v == mSearchTitleView.mVoiceSearchBtn) {
			// Recognised speech is handled in onActivityResult under
			// CommonUtil.REQUEST_VOICE_RECOGNITION.
			CommonUtil.startVoiceRecognition(this);
			// 语音搜索
			Analytics.getInstance().event("svc");
		} else if (v == mSearchTitleView.mSearchActionBtn) {
			String keyword = mSearchTitleView.mKeywordEdit.getText().toString();
			handlerSearch(keyword);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to SinaAgent's SSO handler first, whatever its request code or result
		// code.
		SinaAgent.getInstance().shareSsoHandler(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// A voice recognition result: the first recognised phrase becomes the keyword.
			case CommonUtil.REQUEST_VOICE_RECOGNITION:
				ArrayList<String> voiceResultsList = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String keyword = voiceResultsList.get(0);
				handlerSearch(keyword);
				// The title field is set to the recognised phrase so it shows the keyword that was
				// searched.
				mSearchTitleView.setKeyword(keyword);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pull-down refresh does nothing, and only onMore loads more data.
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * Fetches the next page; getRequestUrl takes the start offset from the last_pos of the
	 * previous response.
	 */
	@Override
	public void onMore() {
		requestData(REQUEST_MORE);
	}

	/**
	 * A retry from the error view repeats the last REQUEST_TOPIC or REQUEST_FIRST. After a
	 * REQUEST_MORE it does nothing, since only full reloads set the load status view's status.
	 */
	@Override
	public void onError() {
		if (mCurrentRequestType == REQUEST_TOPIC) {
			requestData(REQUEST_TOPIC);
		} else if (mCurrentRequestType == REQUEST_FIRST) {
			requestData(REQUEST_FIRST);
		}
	}

	/**
	 * Serves two lists. A tap in the suggestion list searches again with that history keyword, and
	 * a tap in the result list opens the player when the row is a Video.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mSearchTitleView.mSearchTipListView) {
			SearchHistory hi = mSearchTitleView.mSearchAdapter.getItem(position);
			if (null != hi) {
				handlerSearch(hi.keyword);
			}
		} else {
			// List positions count the header views, so those are subtracted to index the
			// adapter's list. For example, with one header, position 3 is list item 2.
			Object obj = mAdapter.getList().get(position - mListView.getHeaderViewsCount());
			if (obj instanceof Video) {
				// The player receives the list from getFilterAdVideos and the tapped video's index
				// within it, found by getVideoIndex, so that index can differ from the row
				// position.
				List<Video> videos = mAdapter.getFilterAdVideos();
				PlayActivity.invoke(this, 
						videos,
						mAdapter.getVideoIndex(videos, (Video) obj),
						getRefer(), "");
				// search result click
				Analytics.getInstance().event("src",
						"kw:" + mKeyword, "wid:" + ((Video) obj).wid, "pos:" + (position - mListView.getHeaderViewsCount()));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// A hardware Enter comes here on key down and again on key up; only the key down
			// searches, and returning true consumes both.
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
				return true;
			String keyword = mSearchTitleView.mKeywordEdit.getText().toString();
			handlerSearch(keyword);
			return true;
		}
	};
	
	/**
	 * An entry with an empty cid is the "all" entry that setTopics puts first, and choosing it
	 * clears the filter with a REQUEST_FIRST load that rebuilds the strip from that response. Both
	 * branches set mSearchContent to null so the new load starts at offset 0.
	 */
	private HListView.OnItemClickListener mOnItemClickListener = new HListView.OnItemClickListener() {
		
		@Override
		public void onItemClick(View view, int position) {
			// The tapped entry is marked as checked before its load starts.
			mHListView.checkedItem(position);
			Topic topic = mTopicAdapter.getList().get(position);
			if(TextUtils.isEmpty(topic.cid)) { // 全部
				mTopicView.setVisibility(View.GONE);
				mTopicId = null;
				mSearchContent = null;
				requestData(REQUEST_FIRST);
			} else {
				mTopicView.setVisibility(View.VISIBLE);
				mTopicView.setTopic(topic);
				mTopicId = topic.cid;
				mSearchContent = null;
				requestData(REQUEST_TOPIC);
				// topic result click
				Analytics.getInstance().event("srtc",
						"tid:" + topic.cid, "kw:" + mKeyword);
			}
		}
	};

	/**
	 * One fetch of a result page. onPreExecute and onPostExecute run on the main thread around the
	 * network call in doInBackground, and all three read mCurrentRequestType.
	 */
	private final class LoadDataTask extends AsyncTask<Void, Void, String> {
		public LoadDataTask(int type) {
			mCurrentRequestType = type;
		}

		/**
		 * Copies a raw list into a List<Object> so that videos and ads can share one adapter list.
		 * For input that CommonUtil.isEmpty reports as empty it returns null, not an empty list.
		 */
		private List<Object> toObjectList(List list) {
			List<Object> result = null;
			if (CommonUtil.isEmpty(list))
				return result;
			result = new ArrayList<Object>();
			for (Object obj : list) {
				result.add(obj);
			}
			return result;
		}

		/**
		 * Pages of 10. start is the last_pos of the previous response, or 0 with none. For
		 * example, if that response reported last_pos 10, the next request asks for start=10. cid
		 * is added while a topic is chosen, so its next pages stay filtered too.
		 */
		private String getRequestUrl() {
			ParamBuilder pb = new ParamBuilder();
			pb.append("size", 10);
			pb.append("start", mSearchContent == null ? 0
					: mSearchContent.last_pos);
			pb.append("q", mKeyword);
			if(mTopicId != null) {
				pb.append("cid", mTopicId);
			}
			return WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.SEARCH_VIDEOS);
		}

		@Override
		protected void onPreExecute() {
			// Only full reloads hide the list behind the loading view. REQUEST_MORE keeps the
			// current rows visible.
			if (mCurrentRequestType == REQUEST_FIRST
					|| mCurrentRequestType == REQUEST_TOPIC) {
				mListView.setVisibility(View.GONE);
				mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getRequestUrl();
			System.out.println("search url = " + url);
			// The raw response goes to onPostExecute. A response that does not parse leaves
			// mSearchContent null there, and it is handled like an empty page.
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String json) {
			System.out.println("result json = " + json);
			if (mCurrentRequestType == REQUEST_FIRST
					|| mCurrentRequestType == REQUEST_TOPIC) {
				mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
				// Setting the adapter to null and back makes the list rebuild all its rows for a
				// full reload.
				mListView.setAdapter(null);
				mListView.setAdapter(mAdapter);
			} else if (mCurrentRequestType == REQUEST_MORE) {
				// Ends the list's loading state for a paging request.
				mListView.loadMoreComplete();
			}
			// Each response replaces mSearchContent; one that does not parse keeps the previous
			// content, so the next page still starts after the last page shown.
			SearchContent last = mSearchContent;
			mSearchContent = JsonUtil.fromJson(json, SearchContent.class);
			// search result
			if (mCurrentRequestType == REQUEST_FIRST) {
				// First-page loads log the result count: a page with 10 items logs r:10, and an
				// empty or unparsed one logs r:0.
				Analytics.getInstance().event("sr",
						"k:" + mKeyword, "r:" + (mSearchContent != null && !CommonUtil
								.isEmpty(mSearchContent.datas) ? mSearchContent.datas
								.size() : 0));
			}
			// For an empty or failed page, a full reload shows the empty status when the device is
			// connected and the network error status when it is not. The footer is hidden for
			// every request type.
			if (mSearchContent == null
					|| CommonUtil.isEmpty(mSearchContent.datas)) {
				if (mCurrentRequestType == REQUEST_FIRST || mCurrentRequestType == REQUEST_TOPIC) {
					mLoadStatusView
						.setStatus(NetworkUtil.isConnected(mContext) ? LoadStatusView.Status.STATUS_EMPTY
									: LoadStatusView.Status.STATUS_NET_ERROR);
				}
				mListView.setHideFooter();
				if (mSearchContent == null)
					mSearchContent = last;
				return;
			} else {
				if (mCurrentRequestType == REQUEST_FIRST) {
					// Only first-page responses rebuild the topic strip, so loads for a topic keep
					// the current strip.
					setTopics(mSearchContent.topics);
				}
				// Paging appends the page's videos and then its ads. A full reload builds the same
				// order into a new list and replaces the adapter's list with it. For example, 10
				// videos and 2 ads give 12 rows with the ads last.
				if (mCurrentRequestType != REQUEST_FIRST && mCurrentRequestType != REQUEST_TOPIC) {
					mAdapter.addAll(toObjectList(mSearchContent.datas));
					if (!CommonUtil.isEmpty(mSearchContent.getAds()))
						mAdapter.addAll(toObjectList(mSearchContent.getAds()));
				} else {
					mListView.setVisibility(View.VISIBLE);
					List<Object> result = toObjectList(mSearchContent.datas);
					if (!CommonUtil.isEmpty(mSearchContent.getAds()))
						result.addAll(toObjectList(mSearchContent.getAds()));
					mAdapter.setList(result);
				}
				mAdapter.notifyDataSetChanged();
				// After any non-empty page the footer is shown again, so onMore can ask for the
				// following page.
				mListView.setShowFooter();
			}
		}
	}
	
	/**
	 * With no topics in the response this does nothing, and the strip keeps what it showed.
	 * Otherwise an "all" entry with no cid is inserted at index 0 of the given list, which changes
	 * that list, the adapter is refilled and entry 0 is checked. For example, topics [A, B] become
	 * [all, A, B].
	 */
	private void setTopics(List<Topic> tps) {
		if(!CommonUtil.isEmpty(tps)) {
			Topic topic = new Topic();
			topic.name = mContext.getString(R.string.app_all);
			tps.add(0, topic);
			mTopicAdapter.clean();
			mTopicAdapter.addAll(tps);
			mHListView.setVisibility(View.VISIBLE);
			mHListView.setAdapter(mTopicAdapter);
			mHListView.checkedItem(0);
		}
	}
}
