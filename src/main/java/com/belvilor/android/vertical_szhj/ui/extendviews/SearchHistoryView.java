/*
 * Keeps a vertical list of saved-keyword rows above a clear row that the constructor adds and that
 * stays the last child. setHistoryKeywords rebuilds the keyword rows in front of the clear row. A
 * tap on a keyword row reports its text through the listener. A tap on the clear row deletes every
 * stored SearchHistory and then reports whether the store is empty afterwards.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.SearchHistoryDao;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.vertical_szhj.R;

import java.util.List;

/**
 * Saved keywords, one a row, and a last row that clears them all. A keyword tap searches it.
 */
public class SearchHistoryView extends LinearLayout implements View.OnClickListener {

	private TextView mClearTv;
	private OnSearchKeywordListener mListener;

	public interface OnSearchKeywordListener {
		void onSearch(String keyword);

		/**
		 * After a clear, with whether no saved keyword is left.
		 */
		void onDeleteEmpty(boolean hasEmpty);
	}

	public SearchHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mClearTv = (TextView) LayoutInflater.from(context).inflate(R.layout.list_item_search_keyword, this, false);
		mClearTv.setText(R.string.search_clear_history);
		mClearTv.setOnClickListener(this);
		addView(mClearTv);
	}

	public void setOnSearchKeywordListener(OnSearchKeywordListener listener) {
		mListener = listener;
	}

	public void setHistoryKeywords(List<SearchHistory> histories) {
		// Removes every child except the last one, the clear row; when only the clear row is
		// present the count is 0 and nothing is removed.
		removeViews(0, getChildCount() - 1);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (SearchHistory history : histories) {
			TextView keywordTv = (TextView) inflater.inflate(R.layout.list_item_search_keyword, this, false);
			keywordTv.setText(history.keyword);
			keywordTv.setOnClickListener(this);
			// Inserting at getChildCount() - 1 puts each keyword just before the clear row, so
			// rows keep list order: for two histories the children become keyword1, keyword2,
			// clear.
			addView(keywordTv, getChildCount() - 1);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mClearTv) {
			SearchHistoryDao dao = SearchHistoryDao.getInstance();
			dao.deleteAll(SearchHistory.class);
			removeViews(0, getChildCount() - 1);
			// The store is read again after deleteAll and the result is passed as hasEmpty; a
			// listener must be set before any tap, since it is called unchecked.
			mListener.onDeleteEmpty(CommonUtil.isEmpty(dao.getAll(SearchHistory.class)));
		} else {
			// Any clicked view other than the clear row is a keyword row, so its text is the
			// keyword.
			mListener.onSearch(((TextView) v).getText().toString());
		}
	}
}
