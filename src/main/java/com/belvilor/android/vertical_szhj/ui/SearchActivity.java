/*
 * A search entry screen in which every source of a keyword ends in handlerSearch: the typed text
 * via button or editor action, a voice recognition result, a history entry or a suggestion row.
 * handlerSearch saves the keyword to the history DAO and opens SearchResultActivity with the
 * incoming refer. History is reloaded from the DAO on every onResume, so keywords saved during a
 * search appear on return. Hot keywords are fetched once at creation on a background task, and
 * their area is shown only when at least one keyword parses.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.ui.extendviews.SearchHistoryView;
import com.belvilor.android.vertical_szhj.ui.extendviews.SearchHotsView;
import com.belvilor.android.vertical_szhj.ui.extendviews.SearchTitleView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity implements View.OnClickListener,SearchHistoryView.OnSearchKeywordListener,AdapterView.OnItemClickListener{
	private SearchTitleView mSearchTitleView; 
	private ViewGroup mSearchHistoryArea,mSearchHotsArea;
	private SearchHotsView mSearchHotsView;
	private SearchHistoryView mSearchHistoryView;
	
	private String mRefer;
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any editor action or Enter key starts a search, and returning true consumes the
			// event. A hardware Enter comes here on key down and again on key up; only the key
			// down searches.
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			String keyword = mSearchTitleView.mKeywordEdit.getText().toString();
			handlerSearch(keyword);
			return true;
		}};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_global_search);
		initView();
		registerListeners();
		setSearchHots();
		// Stored after the hots task starts; it is only read later, when a search launches
		// SearchResultActivity.
		this.mRefer = getIntent().getStringExtra("refer");
	}
	@Override
	public String getRefer() {
		return "psearch";
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Done here rather than in onCreate, so the history reflects keywords saved before the
		// user comes back from the results screen.
		setSearchHistory();
	}
	
	private void initView() {
		mSearchTitleView = (SearchTitleView) findViewById(R.id.v_search_title);
		mSearchHistoryArea = (ViewGroup)findViewById(R.id.v_history_area);
		mSearchHistoryView = (SearchHistoryView)findViewById(R.id.v_search_history);
		mSearchHotsArea = (ViewGroup)findViewById(R.id.v_hot_area);
		mSearchHotsView = (SearchHotsView)findViewById(R.id.v_search_hot);
	}

	private void registerListeners() {
		mSearchTitleView.mBackImg.setOnClickListener(this);
	    mSearchTitleView.mVoiceSearchBtn.setOnClickListener(this);
	    mSearchTitleView.mSearchActionBtn.setOnClickListener(this);
	    mSearchHistoryView.setOnSearchKeywordListener(this);
	    mSearchTitleView.mSearchTipListView.setOnItemClickListener(this);
	    mSearchTitleView.mKeywordEdit.setOnEditorActionListener(mEditorActionListener);
	}
	
	public static void invoke(Context context, String refer) {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra("refer", refer);
		context.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handle voice search action request
		if (requestCode == CommonUtil.REQUEST_VOICE_RECOGNITION && resultCode == RESULT_OK) {
			// Recognition results are ordered by confidence, and only the first is searched.
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String keyword = matches.get(0);
			handlerSearch(keyword);
		}

		// Passed on for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == mSearchTitleView.mBackImg) {
			handlerBack();
		} else if (v == mSearchTitleView.mVoiceSearchBtn) {
			CommonUtil.startVoiceRecognition(SearchActivity.this);
			Analytics.getInstance().event("svc");
		} else if (v == mSearchTitleView.mSearchActionBtn) {
			String keyword = mSearchTitleView.mKeywordEdit.getText().toString();
			handlerSearch(keyword);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The suggestion list has no header, so the click position indexes the adapter directly.
		SearchHistory history = mSearchTitleView.mSearchAdapter.getItem(position);
	    if(history != null){
	    	handlerSearch(history.keyword);
	    }
	}
	@Override
	public void onBackPressed() {
		handlerBack();
	}
	
	/**
	 * 退出
	 */
	private void handlerBack() {
		// The first back press closes the suggestion list if it is open; only the next one
		// finishes.
		if (mSearchTitleView.mListArea.getVisibility() == View.VISIBLE) {
			mSearchTitleView.mListArea.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	/**
	 * 搜索跳转
	 * 
	 * @param keyword
	 */
	private void handlerSearch(String keyword) {
		// Null or empty text shows a hint instead; whitespace-only text such as "  " is not empty
		// and is searched.
		if (TextUtils.isEmpty(keyword)) {
			CommonUtil.showToast(SearchActivity.this, R.string.search_search_tips, Toast.LENGTH_SHORT);
		} else {
			// Saved before launching, so it shows in history on return.
			mSearchTitleView.mSearchHistoryDao.save(keyword);
			SearchResultActivity.invoke(this, keyword, mRefer);
		}
	}

	@Override
	public void onDeleteEmpty(boolean hasEmpty) {
		// A false flag leaves the history area as it is.
		if(hasEmpty){
			mSearchHistoryArea.setVisibility(View.GONE);
		}
	}
	@Override
	public void onSearch(String keyword) {
		handlerSearch(keyword);
	}

	private void setSearchHistory() {
		List<SearchHistory> searchHistory = mSearchTitleView.mSearchHistoryDao.getAll(SearchHistory.class);
		// A null or empty history hides the whole area.
		if(searchHistory == null || searchHistory.size() == 0){
			mSearchHistoryArea.setVisibility(View.GONE);
		}else{
			mSearchHistoryView.setHistoryKeywords(searchHistory);
			mSearchHistoryArea.setVisibility(View.VISIBLE);
		}
	}
	private void setSearchHots() {
		new HotsTask().execute();
	}
	
	private class HotsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			ParamBuilder paramBuilder = new ParamBuilder();
			// The hots URL is built with no extra parameters of its own.
			String url = WaquAPI.parseGetUrl(paramBuilder.getParamList(), WaquAPI.HOTS_QUERY);
			System.out.println("hots url = " + url);
			return ServiceManager.getNetworkService().getSync(url);
		}

		@Override
		protected void onPostExecute(String result) {
			if (TextUtils.isEmpty(result)) {
				mSearchHotsArea.setVisibility(View.GONE);
			} else {
				// The response is read as a map of string to string arrays, and only the
				// "queryList" entry is used.
				Type type = new TypeToken<Map<String, String[]>>() {}.getType();
				Map<String, String[]> map = JsonUtil.fromJson(result, type);
				List<String> hotKeywords = new ArrayList<String>();
				if(map != null && map.get("queryList") != null){
					for (String temp : map.get("queryList")) {
						hotKeywords.add(temp);
					}
				}
				// Also hides the area when parsing fails or "queryList" is missing, since the list
				// stays empty.
				if (hotKeywords.size() != 0) {
					mSearchHotsView.setHotKeywords(hotKeywords);
					mSearchHotsArea.setVisibility(View.VISIBLE);
				} else {
					mSearchHotsArea.setVisibility(View.GONE);
				}
			}
		}
	}
}
