package com.belvilor.android.vertical_szhj.ui.widget.pageslipindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belvilor.android.vertical_szhj.R;

/**
 * Bar under the tab strip, one tab wide, that slides with the pager.
 */
public class IndicatorView extends View {

	private Paint mPaint;
	private int mPageWidth;
	private int mCounts;
	private float mLeft;

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.indicator_bar));
	}

	/**
	 * The view is as wide as all tabs together.
	 */
	public void setPageWidthAndCounts(int pageWidth, int counts) {
		mPageWidth = pageWidth;
		mCounts = counts;
		requestLayout();
		invalidate();
	}

	/**
	 * Puts the bar under tab currentPage, moved on by offset (0..1) of a tab width.
	 */
	public void translateView(int currentPage, float offset) {
		mLeft = (currentPage + offset) * mPageWidth;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mPageWidth * mCounts, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(mLeft, 0, mLeft + mPageWidth, getHeight(), mPaint);
	}
}
