/*
 * Shows a horizontally scrolling row of equal-width tabs over a ViewPager, with an indicator view
 * that moves as the pages scroll. Callers bind the pager with setViewPager before initData,
 * because initData selects tab 0 through the pager; binding also makes this the pager's page
 * listener. Scroll callbacks move the indicator and shift the tab row. Page selection updates the
 * selected tab and mPosition and forwards the position to an OnPageViewChangeListener. Tab clicks
 * switch the pager and scroll the row so the clicked tab sits in the third slot.
 */
package com.belvilor.android.vertical_szhj.ui.widget.pageslipindicator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.vertical_szhj.R;

import java.util.ArrayList;
import java.util.List;

public class TabPageIndicator extends RelativeLayout implements View.OnClickListener, ViewPager.OnPageChangeListener{

	/**
	 * Last pager scroll state; onPageSelected places the indicator itself only when this is idle.
	 */
	private int mScrollState;
	private LinearLayout mTabGroup;
	private IndicatorView mIndicator;
	private ViewPager mViewPager;
	private HorizontalScrollView mHorizontalScrollView;
	private List<RelativeLayout> mTabList;
	private int mScreenWidth;
	private int mPageTabWidth;
	/**
	 * positionSet from the previous onPageScrolled call, so each call scrolls the row by the
	 * difference.
	 */
	private int lastOffset;
	private String[] titles;
	private int mPosition;
	private LayoutInflater mInflater;
	private OnPageViewChangeListener changeListener;
	
	public void setPageViewChangeListener(OnPageViewChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
	/**
	 * 设置PageView右上角显示的数字，若tip为0时，取消显示
	 * 
	 * @param tip (显示数字)
	 * @param position  (从0开始)
	 * @throws IllegalStateException (pageIndicator or  does not position)
	 */
	public void setCompoundRightTip(int tip, int position) {
		// Also rejects calls made before initData, while the list is still null.
		if (mTabList == null || position > mTabList.size() - 1) {
			throw new IllegalStateException("pageIndicator does not position");
		}
		TextView tipTv = (TextView) mTabList.get(position).findViewById(R.id.tv_tab_tip);
		tipTv.setVisibility(tip == 0 ? GONE : VISIBLE);
		tipTv.setText(String.valueOf(tip));
	}
	
	public TabPageIndicator(Context context) {
		super(context);
		init(context);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * 初始化布局
	 */
	private void init(Context context) {
		// The context must be an Activity, as the cast requires.
		Activity mActivity = (Activity) context;
		mInflater = LayoutInflater.from(getContext());
		mInflater.inflate(R.layout.pager_indicator_view, this);
		mScreenWidth = ScreenUtil.getScreenWidth(mActivity);
		mTabGroup = (LinearLayout) findViewById(R.id.tab_content);
		mIndicator = (IndicatorView) findViewById(R.id.indicatorView);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.hor_scroll_view);
	}

	/**
	 * 设置数据内容
	 * 
	 * @param title (tabs标题)
	 */
	public void initData(String[] title) {
		this.titles = title;
		mTabList = new ArrayList<RelativeLayout>(title.length);
		initTabValue();
		setChecked(0);
	}

	/**
	 * 设置需要选中的PageView
	 * 
	 * @param checkedId (选中位置)
	 */
	public void setChecked(int checkedId) {
		mViewPager.setCurrentItem(checkedId);
		// Only this tab is marked here; other tabs are deselected only by setTabCheck, which runs
		// from onPageSelected.
		mTabList.get(checkedId).findViewById(R.id.tv_tab_name).setSelected(true);
		indicatorTranslate(checkedId, 0.0f);
	}

	/**
	 * 绑定当前的ViewPager
	 * 
	 * @param viewPager  (请绑定ViewPager)
	 */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
	}
	
	/**
	 * 设置Tab的标题
	 * 
	 * @param position
	 * @param str
	 */
	public void setTabTitles(int position, String str) {
		((TextView) mTabList.get(position).findViewById(R.id.tv_tab_name)).setText(str);
	}
	
	private void setTabCheck(int position) {
		int len = mTabList.size();
		for (int i = 0; i < len; i++) {
			mTabList.get(i).findViewById(R.id.tv_tab_name).setSelected(i == position ? true : false);
		}
	}

	/**
	 * 获取显示PageView的Postition
	 */
	public int getCurrentPosition(){
		return mPosition;
	}
	
	/**
	 * 初始化TAB
	 */
	private void initTabValue() {
		calculatePageWidth();
		mTabGroup.removeAllViews();
		int count = titles.length;
		for (int i = 0; i < count; i++) {
			RelativeLayout mTabItem = (RelativeLayout) mInflater.inflate(R.layout.paper_hor_scrollpage_tab_item, null);
			// The tag holds the index that onClick reads to pick the page.
			mTabItem.setTag(Integer.valueOf(i));
			((TextView) mTabItem.findViewById(R.id.tv_tab_name)).setText(titles[i]);
			mTabItem.setLayoutParams(new RelativeLayout.LayoutParams(mPageTabWidth, LayoutParams.MATCH_PARENT));
			mTabItem.setOnClickListener(this);
			mTabList.add(mTabItem);
			mTabGroup.addView(mTabItem);
		}
		mIndicator.setPageWidthAndCounts(mPageTabWidth, titles.length);
	}
	
	/**
	 * 移动当前的下滑指示器
	 * 
	 * @param currentPage
	 * @param positionOffset
	 */
	private void indicatorTranslate(int currentPage, float positionOffset) {
		mIndicator.translateView(currentPage, positionOffset);
	}
	
	/**
	 * 计算子页面宽度
	 */
	private void calculatePageWidth() {
		// More than four tabs get a fifth of the screen each, so five show at once and the row
		// scrolls; fewer share the width evenly. With a 1080 px screen, 6 tabs give 1080/10*2 =
		// 216 and 3 give 360; zero titles would divide by zero.
		if (titles.length > 4) {
			mPageTabWidth = mScreenWidth / 10 * 2;
		} else {
			mPageTabWidth = mScreenWidth / titles.length;
		}
	}
	
	//－－－－－－－－－－－－－－－－－－－－－　　interface　－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	
	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		indicatorTranslate(position, positionOffset);
		int positionSet;
        // positionSet is measured from mPosition: with mPosition 2 and 216 px tabs, position 2 at
        // offset 0.5 gives 108, and after page 3 is selected, position 2 at offset 0.9 gives
        // (0.9-1)*216, cast to -21.
        if(position >= mPosition) {  
        	//向右滑动
        	positionSet = (int) (mPageTabWidth * positionOffset);
        } else {
        	//向左滑动
        	positionSet = (int) ((positionOffset - 1) * mPageTabWidth);
        }
		int scrollX = positionSet - lastOffset;
		// With six tabs, only positions 2 and 3 shift the row.
		if (position > 1 && position < (titles.length - 2)) {   //前2个和最后2个页面不滚动标签栏
			mHorizontalScrollView.scrollBy(scrollX, 0);
		}
		lastOffset = positionSet; 
	}

	@Override
	public void onPageSelected(int position) {
		setTabCheck(position);
		// The scroll offsets count from the selected page, so the last one is moved to it.
		lastOffset -= (position - mPosition) * mPageTabWidth;
		mPosition = position;
		// During a swipe onPageScrolled already moves the indicator; an idle selection, such as a
		// jump without animation, needs it placed here.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			indicatorTranslate(position, 0.0f);
		}
		if (changeListener != null) {
			 changeListener.OnPageSelected(position);
		}
	}

	@Override
	public void onClick(View v) {
		int position =  (Integer)v.getTag();
		// Jumps of more than two pages switch without the scroll animation.
		if (Math.abs(position - mPosition) > 2) {
			mViewPager.setCurrentItem(position, false);
		} else {
			mViewPager.setCurrentItem(position);
		}
		// setCurrentItem has already selected the page, so mPosition is the clicked tab.
		mPosition = position;
		// Aligns the clicked tab's left edge with the third tab's; tab 4 at 864 minus 432 gives
		// 432. Tabs 0 and 1 aim at a negative x, which the scroll view clamps to the start, and
		// with fewer than three tabs nothing scrolls.
		if (mTabGroup.getChildAt(2) != null) {
			mHorizontalScrollView.smoothScrollTo(((position > 1 ? mTabList.get(position).getLeft() : 0) - mTabGroup.getChildAt(2).getLeft()), 0);
		}
	}
	
	public interface OnPageViewChangeListener{
		void OnPageSelected(int position);
	}
}
