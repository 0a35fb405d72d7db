/*
 * Shows the server's topics in one flat ListView, where a parent topic folds its children in and
 * out in place. LoadTopicsTask fetches the list off the main thread, drives the LoadStatusView and
 * hands the parsed topics to TopicsAdapter. A tap on the net-error status runs the task again
 * through onError. Expanding inserts a parent's children into the adapter's own list right after
 * it, and collapsing removes that same run, so the list itself holds the expanded state. On
 * destroy, the cids the adapter recorded are sent as one analytics event.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.TopicContent;
import com.belvilor.android.vertical_szhj.ui.adapters.TopicsAdapter;
import com.belvilor.android.vertical_szhj.ui.extendviews.LoadStatusView;

import java.util.List;

/**
 * All topics from the server's hot topic list, with their like state. A topic with children
 * opens them under it (a second tap folds them up); any other topic opens its videos.
 */
public class TopicsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		TopicsAdapter.OnExpandListener, LoadStatusView.OnLoadErrorListener {

	private ListView mListView;
	private LoadStatusView mStatusView;
	private TopicsAdapter mAdapter;

	public static void invoke(Context context) {
		context.startActivity(new Intent(context, TopicsActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_topics);
		super.onCreate(savedInstanceState);
		mTitleBar.mTitleContent.setText(R.string.topics_title);
		mTitleBar.mImageMenu.setVisibility(View.GONE);
		mTitleBar.mImageSearch.setVisibility(View.GONE);
		mTitleBar.mImageLike.setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.lv_topics);
		mStatusView = (LoadStatusView) findViewById(R.id.v_status);
		mAdapter = new TopicsAdapter(this);
		mAdapter.setOnExpandListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mStatusView.setLoadErrorListener(this);
		// Loading starts at once; onError repeats this same task on retry.
		new LoadTopicsTask().execute();
	}

	@Override
	public String getRefer() {
		return "ptopics";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index the adapter's flat list, so a tap on an expanded child row resolves to
		// the child topic itself.
		Topic topic = mAdapter.getList().get(position);
		if (CommonUtil.isEmpty(topic.children)) {
			TopicVideosActivity.invoke(this, topic);
		} else {
			onExpand(position, topic);
		}
	}

	@Override
	public void onExpand(int groupPosition, Topic topic) {
		List<Topic> list = mAdapter.getList();
		int first = groupPosition + 1;
		// A parent counts as expanded when the row after it is the very same object as its first
		// child. For example, a parent at 2 with 3 children inserts them at 3–5; a second tap
		// finds list[3] == children[0] and removes rows 3 through 5.
		if (first < list.size() && list.get(first) == topic.children.get(0)) {
			// A subList clear removes the rows from the backing list, which is the adapter's own
			// list.
			list.subList(first, first + topic.children.size()).clear();
		} else {
			list.addAll(first, topic.children);
		}
		// Needed after either edit, because the list was changed without going through the
		// adapter.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onError() {
		new LoadTopicsTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A topic screen may have liked or unliked its topic.
		if (requestCode == Constants.REQUEST_FLAG_TOPIC_VIDEOS) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// The cids of the rows shown are reported once, like the liked-topics popup does.
		if (!TextUtils.isEmpty(mAdapter.getScanedCids())) {
			Analytics.getInstance().event("tsc", "cids:" + mAdapter.getScanedCids());
			// Cleared after sending, so the same cids are not reported twice.
			mAdapter.clearScanedCids();
		}
		super.onDestroy();
	}

	private class LoadTopicsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The URL is built and fetched on the background thread; getSync blocks until it
			// returns.
			String url = WaquAPI.parseGetUrl(new ParamBuilder().getParamList(), WaquAPI.HOTS_TOPICS);
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String json) {
			// The cover is hidden first, then replaced by the empty or net-error state if nothing
			// usable came back.
			mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			TopicContent content = JsonUtil.fromJson(json, TopicContent.class);
			// A missing result and an empty datas list are both treated as no data.
			if (content == null || CommonUtil.isEmpty(content.datas)) {
				// When connected, the server sent nothing, so the empty state shows; otherwise the
				// net-error state shows, and the user can tap it to retry.
				mStatusView.setStatus(NetworkUtil.isConnected(mContext) ? LoadStatusView.Status.STATUS_EMPTY
						: LoadStatusView.Status.STATUS_NET_ERROR);
			} else {
				// The adapter keeps this very list, which onExpand later edits in place.
				mAdapter.setList(content.datas);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
