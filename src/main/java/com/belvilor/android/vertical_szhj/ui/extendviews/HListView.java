/*
 * Puts every item view an adapter makes into one horizontal LinearLayout inside the scroll view
 * and reports taps with the item's index. checkedItem marks one index as selected and clears the
 * rest.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal strip of an adapter's views; the checked item is shown selected.
 */
public class HListView extends HorizontalScrollView implements View.OnClickListener {

	private LinearLayout mItemLayout;
	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mItemLayout = new LinearLayout(context);
		addView(mItemLayout);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Rebuilds the strip from the adapter's items.
	 */
	public void setAdapter(Adapter adapter) {
		mItemLayout.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// No recycled view is passed, so each item is created anew on every setAdapter.
			View item = adapter.getView(i, null, mItemLayout);
			item.setOnClickListener(this);
			mItemLayout.addView(item);
		}
	}

	public void checkedItem(int position) {
		for (int i = 0; i < mItemLayout.getChildCount(); i++) {
			// A position outside the range leaves all items unselected, so -1 clears the
			// selection.
			mItemLayout.getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	public void onClick(View v) {
		// The index is the view's place in the row, which matches the adapter position because
		// items are added in order. A listener must be set before any tap.
		mOnItemClickListener.onItemClick(v, mItemLayout.indexOfChild(v));
	}
}
