package com.belvilor.android.vertical_szhj.ui.widget.pageindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Scrolling row of TabViews bound to a ViewPager whose adapter is a TitleProvider. A tab click
 * turns the pager; a page change selects its tab and scrolls it to the middle.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	/**
	 * Widest a tab may be, set on each measure; TabView caps itself at it. -1 means no cap.
	 */
	int mMaxTabWidth;
	private LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedTabIndex;

	private OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			mViewPager.setCurrentItem(((TabView) view).getIndex());
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Three or more tabs get at most 40% of the width each, two get half, one is not capped.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int count = mTabLayout.getChildCount();
		if (count > 2) {
			mMaxTabWidth = (int) (width * 0.4f);
		} else if (count == 2) {
			mMaxTabWidth = width / 2;
		} else {
			mMaxTabWidth = -1;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void animateToTab(int position) {
		View tabView = mTabLayout.getChildAt(position);
		smoothScrollTo(tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2, 0);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		view.setOnPageChangeListener(this);
		mViewPager = view;
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	/**
	 * Rebuilds one TabView per page from the adapter's titles.
	 */
	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		TitleProvider titles = (TitleProvider) adapter;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			TabView tabView = new TabView(getContext());
			tabView.init(this, titles.getTitle(i), i);
			tabView.setOnClickListener(mTabClickListener);
			mTabLayout.addView(tabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (mSelectedTabIndex >= count) {
			mSelectedTabIndex = count - 1;
		}
		if (count > 0) {
			setCurrentItem(mSelectedTabIndex);
		}
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			mTabLayout.getChildAt(i).setSelected(i == item);
		}
		animateToTab(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}
}
