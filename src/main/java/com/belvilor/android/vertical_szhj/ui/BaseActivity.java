package com.belvilor.android.vertical_szhj.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.extendviews.TitleBar;

/**
 * Base of the screens. mTitleBar is the title bar of the content view (null when it has none),
 * found whether setContentView runs before or after super.onCreate. Unless turned off, each
 * resume and pause is a page start and end under getRefer().
 */
public class BaseActivity extends FragmentActivity {

	protected BaseActivity mContext = this;
	protected TitleBar mTitleBar;
	private boolean mAnalyticsEnabled = true;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		findTitleBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		findTitleBar();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		findTitleBar();
	}

	private void findTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
	}

	/**
	 * Screens whose pages report their own page starts turn this off.
	 */
	public void enableAnalytics(boolean enable) {
		mAnalyticsEnabled = enable;
	}

	/**
	 * Page name for analytics and the lists' refer; screens give their own.
	 */
	public String getRefer() {
		return getClass().getSimpleName();
	}

	/**
	 * A title-bar popup opened (true) or closed (false).
	 */
	public void onPopupWindowAction(boolean isOpen) {
		if (mTitleBar != null) {
			mTitleBar.onPopupWindowAction(isOpen);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAnalyticsEnabled) {
			Analytics.getInstance().onPageStart(getRefer());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAnalyticsEnabled) {
			Analytics.getInstance().onPageEnd(getRefer());
		}
	}
}
