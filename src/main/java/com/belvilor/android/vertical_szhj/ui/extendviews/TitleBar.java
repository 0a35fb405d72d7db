package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.popwindow.MenuPopupWindow;
import com.belvilor.android.vertical_szhj.popwindow.TopicLikePopupWindow;
import com.belvilor.android.vertical_szhj.ui.BaseActivity;

/**
 * Title bar of the screens (layout include_title_bar): back and logo, title, search, liked topics,
 * menu and an action text (hidden). Back finishes the screen; menu and like open their popups
 * below the bar, and the button stays selected while its popup is open.
 */
public class TitleBar extends LinearLayout implements View.OnClickListener {

	public ImageView mImageLogo;
	public TextView mTitleContent;
	public ImageView mImageSearch;
	public ImageView mImageLike;
	public ImageView mImageMenu;
	public TextView mAction;

	private View mBackView;
	private View mImageBack;
	private boolean mBackInvalid;
	private View mPopupButton;
	private MenuPopupWindow mMenuPopupWindow;
	private TopicLikePopupWindow mLikePopupWindow;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mBackView = findViewById(R.id.v_title_back);
		mImageBack = findViewById(R.id.img_title_back);
		mImageLogo = (ImageView) findViewById(R.id.img_title_logo);
		mTitleContent = (TextView) findViewById(R.id.tv_title_content);
		mImageSearch = (ImageView) findViewById(R.id.img_title_search);
		mImageLike = (ImageView) findViewById(R.id.img_title_like);
		mImageMenu = (ImageView) findViewById(R.id.img_title_menu);
		mAction = (TextView) findViewById(R.id.tv_title_action);
		mBackView.setOnClickListener(this);
		mImageLike.setOnClickListener(this);
		mImageMenu.setOnClickListener(this);
	}

	/**
	 * For a first screen: no back arrow, and tapping the logo does not leave.
	 */
	public void setTitleBackInvalid() {
		mBackInvalid = true;
		mImageBack.setVisibility(GONE);
	}

	/**
	 * Hides search, like and menu.
	 */
	public void setNaviViewHide() {
		mImageSearch.setVisibility(GONE);
		mImageLike.setVisibility(GONE);
		mImageMenu.setVisibility(GONE);
	}

	public void setTitleBgResource(int resId) {
		setBackgroundResource(resId);
	}

	/**
	 * Marks the button that opened the popup while it is open.
	 */
	public void onPopupWindowAction(boolean isOpen) {
		if (mPopupButton != null) {
			mPopupButton.setSelected(isOpen);
		}
	}

	@Override
	public void onClick(View v) {
		BaseActivity activity = (BaseActivity) getContext();
		if (v == mBackView) {
			if (!mBackInvalid) {
				activity.finish();
			}
			return;
		}
		if (v == mImageMenu) {
			if (mMenuPopupWindow == null) {
				mMenuPopupWindow = new MenuPopupWindow(activity);
			}
			mMenuPopupWindow.showPopMenu(this);
		} else if (v == mImageLike) {
			if (mLikePopupWindow == null) {
				mLikePopupWindow = new TopicLikePopupWindow(activity);
			}
			mLikePopupWindow.showPopLikeListView(this);
		}
		mPopupButton = v;
		activity.onPopupWindowAction(true);
	}
}
