package com.belvilor.android.vertical_szhj.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belvilor.android.vertical_szhj.R;

/**
 * List with a "more" footer. When the footer is shown (setShowFooter), scrolling to the end or
 * tapping it asks OnPullDownListener.onMore once, until loadMoreComplete; setHideFooter hides it
 * when there is nothing more.
 */
public class ScrollOverListView extends android.widget.ListView {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private OnPullDownListener mPullDownListener;
	private AbsListView.OnScrollListener mOnScrollListener;
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterText;
	private boolean mLoadingMore;

	public ScrollOverListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View footer = LayoutInflater.from(context).inflate(R.layout.view_list_footer, this, false);
		mFooterContent = footer.findViewById(R.id.v_footer_content);
		mFooterProgress = footer.findViewById(R.id.pb_footer);
		mFooterText = (TextView) footer.findViewById(R.id.tv_footer);
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footer, null, false);
		setHideFooter();
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStateChanged(view, scrollState);
				}
				if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	/**
	 * The footer keeps its own scroll handling; l is called as well.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mPullDownListener = listener;
	}

	public void setShowFooter() {
		mFooterContent.setVisibility(VISIBLE);
	}

	public void setHideFooter() {
		mFooterContent.setVisibility(GONE);
	}

	/**
	 * The page asked by onMore arrived (or failed); the footer may ask again.
	 */
	public void loadMoreComplete() {
		mLoadingMore = false;
		mFooterProgress.setVisibility(GONE);
		mFooterText.setText(R.string.list_footer_more);
	}

	private void loadMore() {
		if (mLoadingMore || mPullDownListener == null || mFooterContent.getVisibility() != VISIBLE) {
			return;
		}
		mLoadingMore = true;
		mFooterProgress.setVisibility(VISIBLE);
		mFooterText.setText(R.string.list_footer_loading);
		mPullDownListener.onMore();
	}
}
