/*
 * Rebuilds a vertical list of hot-keyword rows on each setHotKeywords call. On a tap it casts the
 * hosting Context to SearchHistoryView.OnSearchKeywordListener and passes it the row's text.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.vertical_szhj.R;

import java.util.List;

/**
 * Hot search keywords, one a row. It sits on a screen that takes keywords
 * (SearchHistoryView.OnSearchKeywordListener), which a tap hands the keyword to.
 */
public class SearchHotsView extends LinearLayout implements View.OnClickListener {

	public SearchHotsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setHotKeywords(List<String> keywords) {
		// There is no fixed row here, unlike the history list, so every child is dropped before
		// the new keywords are added.
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (String keyword : keywords) {
			TextView keywordTv = (TextView) inflater.inflate(R.layout.list_item_search_keyword, this, false);
			keywordTv.setText(keyword);
			keywordTv.setOnClickListener(this);
			addView(keywordTv);
		}
	}

	/**
	 * The cast requires the view's Context to implement OnSearchKeywordListener; otherwise a tap
	 * throws ClassCastException.
	 */
	@Override
	public void onClick(View v) {
		((SearchHistoryView.OnSearchKeywordListener) getContext()).onSearch(((TextView) v).getText().toString());
	}
}
