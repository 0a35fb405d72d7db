/*
 * Draws the header of the section holding the first visible row over the top of the list after the
 * rows are drawn, and moves it up when the next row is the following section's header. The header
 * view comes from the SectionedBaseAdapter and is reused; it is fetched again only when the top
 * section changes, and setAdapter clears it. OnItemClickListener maps a raw click position back
 * through any list header views to a section and an index within it.
 */
package com.belvilor.android.vertical_szhj.ui.widget.pinnedlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List of a SectionedBaseAdapter that keeps the header of the top section drawn at its top; the
 * next section's header pushes it up as it arrives.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Null when the adapter is not a SectionedBaseAdapter, which turns pinning off in
	 * dispatchDraw.
	 */
	private SectionedBaseAdapter mAdapter;
	private View mPinnedHeader;
	/**
	 * Section that mPinnedHeader currently shows; -1 means none yet, so the next draw fetches a
	 * header.
	 */
	private int mPinnedSection = -1;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
		// Clearing the cache on each new adapter keeps a header built by the previous adapter from
		// being drawn.
		mPinnedHeader = null;
		mPinnedSection = -1;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Header views added to the list come before the adapter's rows, so their count is
		// subtracted; while one of them is still at the top, first is negative and nothing is
		// pinned.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (mAdapter == null || getChildCount() == 0 || first < 0 || first >= mAdapter.getCount()) {
			return;
		}
		int section = mAdapter.getSectionForPosition(first);
		if (section != mPinnedSection || mPinnedHeader == null) {
			// The old view is passed as convertView, so the adapter may rebind it instead of
			// inflating a new one.
			mPinnedHeader = mAdapter.getSectionHeaderView(section, mPinnedHeader, this);
			mPinnedSection = section;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// The pinned view is not a child of the list, so no layout pass measures it: its width is
		// fixed to the padded list width and its height is left to its content.
		mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mPinnedHeader.getMeasuredHeight();
		mPinnedHeader.layout(0, 0, width, height);
		// the next header pushes the pinned one up
		float offset = 0;
		// The second child is the row at first + 1. If it is a header and its top is above the
		// pinned height, the pinned header shifts up by the gap: with height 40 and a child top of
		// 25, offset is -15. At a top of 40 or more, offset stays 0.
		if (getChildCount() > 1 && first + 1 < mAdapter.getCount() && mAdapter.isSectionHeader(first + 1)) {
			offset = Math.min(0, getChildAt(1).getTop() - height);
		}
		int save = canvas.save();
		// The view was laid out at x 0, so the left padding is applied here as a translation.
		canvas.translate(getPaddingLeft(), offset);
		mPinnedHeader.draw(canvas);
		canvas.restoreToCount(save);
	}

	/**
	 * Item clicks told as section and position within it; header clicks as onSectionClick.
	 */
	public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
			ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
			int position = rawPosition;
			// With header or footer views added, the list's adapter is a HeaderViewListAdapter and
			// rawPosition counts the headers: with 2 headers, rawPosition 5 becomes position 3 of
			// the wrapped adapter.
			if (adapter instanceof HeaderViewListAdapter) {
				position -= ((HeaderViewListAdapter) adapter).getHeadersCount();
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
			int section = sectioned.getSectionForPosition(position);
			if (sectioned.isSectionHeader(position)) {
				onSectionClick(adapterView, view, section, id);
			} else {
				onItemClick(adapterView, view, section, sectioned.getPositionInSectionForPosition(position), id);
			}
		}

		public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

		public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);
	}
}
