/*
 * A single tab that inflates its own layout, shows a title, and holds a numeric tip badge and a
 * background container for its owning indicator. init must be called before the tab is measured or
 * styled, since onMeasure reads the parent's mMaxTabWidth and the setters use views found in init.
 */
package com.belvilor.android.vertical_szhj.ui.widget.pageindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.vertical_szhj.R;

public class TabView extends LinearLayout {

	private int mIndex;
	private TabPageIndicator mParent;
	private TextView mTabTip;
	private ViewGroup mContainer;

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabView(Context context) {
		super(context);
	}

	public void init(final TabPageIndicator parent, String text, int index) {
		mParent = parent;
		mIndex = index;
		LayoutInflater.from(getContext()).inflate(R.layout.vpi__tab, this);
		TextView textView = (TextView) findViewById(android.R.id.text1);
		textView.setText(text);
		mContainer = (ViewGroup) findViewById(R.id.v_container);
		mTabTip = (TextView) findViewById(R.id.tv_tab_tip);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// If the natural width exceeds a positive cap, the tab is measured again at exactly the
		// cap; a cap of 0 or less sets no limit.
		if (mParent.mMaxTabWidth > 0 && getMeasuredWidth() > mParent.mMaxTabWidth) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(mParent.mMaxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	public int getIndex() {
		return mIndex;
	}

	public void setTabViewBackgroundRes(int res) {
		mContainer.setBackgroundResource(res);
	}
	
	public void setTabViewTip(int count) {
		// A count of 0 hides the badge; the text is set either way.
		mTabTip.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
		mTabTip.setText(String.valueOf(count));
	}
	
	public void setTabViewTipVisibility(int visibility) {
		mTabTip.setVisibility(visibility);
	}
}
