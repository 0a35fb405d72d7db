package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.dao.SearchHistoryDao;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.ui.adapters.AbsListAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Search title: back, keyword box, voice and search buttons, and the suggestion list under them.
 * Typing fills the list with the saved keywords holding the text, then the server's suggestions.
 */
public class SearchTitleView extends LinearLayout implements TextWatcher, View.OnClickListener {

	public ImageView mBackImg;
	public EditText mKeywordEdit;
	public ImageView mVoiceSearchBtn;
	public TextView mSearchActionBtn;
	public View mListArea;
	public ListView mSearchTipListView;
	public SearchTipAdapter mSearchAdapter;
	public SearchHistoryDao mSearchHistoryDao;

	/**
	 * Whether keyword changes show suggestions. setKeyword and a started search turn it off, a tap
	 * on the keyword box turns it on again.
	 */
	private boolean mShowSearchResult = true;

	public SearchTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.include_search_title, this);
		mBackImg = (ImageView) findViewById(R.id.img_back);
		mKeywordEdit = (EditText) findViewById(R.id.et_keyword);
		mVoiceSearchBtn = (ImageView) findViewById(R.id.img_voice);
		mSearchActionBtn = (TextView) findViewById(R.id.tv_search_action);
		mListArea = findViewById(R.id.v_list_area);
		mSearchTipListView = (ListView) findViewById(R.id.lv_search_tip);
		mSearchAdapter = new SearchTipAdapter(context);
		mSearchTipListView.setAdapter(mSearchAdapter);
		mSearchHistoryDao = SearchHistoryDao.getInstance();
		mKeywordEdit.addTextChangedListener(this);
		mKeywordEdit.setOnClickListener(this);
	}

	/**
	 * Puts a keyword in the box, cursor at the end, without showing suggestions for it.
	 */
	public void setKeyword(String keyword) {
		setShowSearchResult(false);
		mKeywordEdit.setText(keyword);
		mKeywordEdit.setSelection(mKeywordEdit.length());
	}

	public void setShowSearchResult(boolean show) {
		mShowSearchResult = show;
	}

	@Override
	public void onClick(View v) {
		setShowSearchResult(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String keyword = s.toString().trim();
		if (keyword.length() == 0) {
			mListArea.setVisibility(View.GONE);
		} else if (mShowSearchResult) {
			new TipsTask(keyword).execute();
		}
	}

	/**
	 * Saved keywords holding the text, then the server's suggestions that are not among them.
	 */
	private class TipsTask extends AsyncTask<Void, Void, List<SearchHistory>> {

		private String mKeyword;

		public TipsTask(String keyword) {
			mKeyword = keyword;
		}

		@Override
		protected List<SearchHistory> doInBackground(Void... params) {
			List<SearchHistory> tips = new ArrayList<SearchHistory>();
			List<String> words = new ArrayList<String>();
			for (SearchHistory history : mSearchHistoryDao.getAll(SearchHistory.class)) {
				if (history.keyword.contains(mKeyword)) {
					tips.add(history);
					words.add(history.keyword);
				}
			}
			ParamBuilder pb = new ParamBuilder();
			pb.append("q", mKeyword);
			String json = ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.SEARCH_TIPS));
			// The reply has the hot-query form: {"queryList":["..", ..]}.
			Type type = new TypeToken<Map<String, String[]>>() {}.getType();
			Map<String, String[]> map = JsonUtil.fromJson(json, type);
			if (map != null && map.get("queryList") != null) {
				for (String word : map.get("queryList")) {
					if (!words.contains(word)) {
						SearchHistory tip = new SearchHistory();
						tip.keyword = word;
						tips.add(tip);
					}
				}
			}
			return tips;
		}

		@Override
		protected void onPostExecute(List<SearchHistory> tips) {
			// Tips for text that has changed since, or that came after a search started, are dropped.
			if (mShowSearchResult && mKeyword.equals(mKeywordEdit.getText().toString().trim())) {
				mSearchAdapter.setList(tips);
				mSearchAdapter.notifyDataSetChanged();
				mListArea.setVisibility(tips.isEmpty() ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * One keyword a row.
	 */
	public static class SearchTipAdapter extends AbsListAdapter<SearchHistory> {

		public SearchTipAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_search_keyword, parent, false);
			}
			((TextView) convertView).setText(mList.get(position).keyword);
			return convertView;
		}
	}
}
