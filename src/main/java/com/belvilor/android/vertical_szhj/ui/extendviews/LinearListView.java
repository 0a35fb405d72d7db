/*
 * Adds an adapter's item views directly as children of this layout, with mSpacing before every
 * item but the first, and forwards taps with the item's position.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * 用Adapter填充的线性列表(放在ScrollView里), 项之间留间距
 */
public class LinearListView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(View parentView, View itemView, int position);
	}

	/**
	 * Must be set before setAdapter; it affects only items built afterwards.
	 */
	private int mSpacing;
	private OnItemClickListener mOnItemClickListener;

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSpacing(int spacing) {
		mSpacing = spacing;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * 按Adapter重建所有项
	 */
	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			final View item = adapter.getView(i, null, this);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			int gap = i == 0 ? 0 : mSpacing;
			// The gap goes on the left when horizontal and on top when vertical; a spacing of 8,
			// vertical, gives top margins 0, 8, 8 and so on.
			lp.setMargins(getOrientation() == HORIZONTAL ? gap : 0, getOrientation() == VERTICAL ? gap : 0, 0, 0);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps made before a listener is set are ignored.
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(LinearListView.this, item, position);
					}
				}
			});
			addView(item, lp);
		}
	}
}
