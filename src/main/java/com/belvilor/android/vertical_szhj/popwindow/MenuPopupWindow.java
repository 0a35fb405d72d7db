/*
 * Builds a drop-down menu popup for a BaseActivity. The outer class owns a focusable PopupWindow
 * whose content is the inner view. That view inflates the menu layout, routes clicks on every
 * entry and on the background to its own onClick, and shows "V" plus the app version. showPopMenu
 * shows the window under an anchor, fades in the dimming background and slides the menu in from
 * the right. Any handled click opens the matching screen (none for the background), then dismisses
 * the window and calls the activity's onPopupWindowAction(false).
 */
package com.belvilor.android.vertical_szhj.popwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.BaseActivity;
import com.belvilor.android.vertical_szhj.ui.BlutoothShareActivity;
import com.belvilor.android.vertical_szhj.ui.FeedbackCenterActivity;
import com.belvilor.android.vertical_szhj.ui.HistoryActivity;
import com.belvilor.android.vertical_szhj.ui.KeepedActivity;
import com.belvilor.android.vertical_szhj.ui.OfflineActivity;
import com.belvilor.android.vertical_szhj.ui.SettingsActivity;

public class MenuPopupWindow {

	/**
	 * Host activity, used both to launch the target screens and to receive the onPopupWindowAction
	 * callback.
	 */
	private BaseActivity mContext;
	private PopupMenuView mPopupView;
	private PopupWindow mMenuPopupWindow;

	public MenuPopupWindow(BaseActivity context) {
		mContext = context;
		mPopupView = new PopupMenuView(mContext);
		// Height is the screen height less 68dp converted to pixels by ScreenUtil. The final true
		// makes the window focusable, so it takes touches and the back key.
		mMenuPopupWindow = new PopupWindow(mPopupView,
				LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getScreenHeight(mContext) - ScreenUtil.dip2px(mContext, 68f), true);
		// Setting a background drawable, even one wrapping a null bitmap, is what lets PopupWindow
		// close on outside touches and the back key on older Android versions.
		mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap)null));
		// Style 0 turns off the window's own enter and exit animation, so only the view animations
		// started in showPopMenu play.
		mMenuPopupWindow.setAnimationStyle(0);
	}
	
	public void showPopMenu (View anchor) {
		// Both views are hidden before the window appears so neither is drawn at its final place
		// before its animation starts.
		mPopupView.mMenuArea.setVisibility(View.GONE);
		mPopupView.mMenuBg.setVisibility(View.GONE);
		mMenuPopupWindow.showAsDropDown(anchor, 0, 0);
		//View区域动画
		AlphaAnimation alphaAn = new AlphaAnimation(0f, 1f);
		alphaAn.setDuration(260);
		mPopupView.mMenuBg.setVisibility(View.VISIBLE);
		mPopupView.mMenuBg.startAnimation(alphaAn);
		//列表展开动画
		TranslateAnimation transAn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
		// The translation runs from a full parent width to the right (1 relative to parent) to the
		// view's own position (0 relative to self), with Y fixed. The menu slides in over 300 ms
		// while the background fades in over 260 ms.
		transAn.setDuration(300);
		mPopupView.mMenuArea.setVisibility(View.VISIBLE);//开始设置为不可见的，需要显示时，再设置为可见
		mPopupView.mMenuArea.startAnimation(transAn);
	}
	
	/**
	 * Non-static inner class, so its click handler can reach the outer window and activity.
	 */
	public class PopupMenuView extends LinearLayout implements View.OnClickListener{
		public View mMenuBg;
		public View mMenuArea;
		public ViewGroup mViewHistory;
		public ViewGroup mViewSettings;
		public ViewGroup mViewFeedback;
		public ViewGroup mViewKeeped;
		public ViewGroup mViewOffline;
		public ViewGroup mViewShare;
		
		public PopupMenuView(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			// Passing this as the root attaches the layout's children to this LinearLayout, which
			// the findViewById calls below depend on.
			LayoutInflater.from(getContext()).inflate(R.layout.include_popup_menu, this);
			mMenuBg = findViewById(R.id.v_bg);
			mMenuArea = findViewById(R.id.v_menu_area); 
			mViewHistory = (ViewGroup) findViewById(R.id.v_history);
			mViewSettings = (ViewGroup) findViewById(R.id.v_settings);
			mViewFeedback = (ViewGroup) findViewById(R.id.v_feedback);
			mViewKeeped = (ViewGroup) findViewById(R.id.v_keeped);
			mViewOffline = (ViewGroup) findViewById(R.id.v_offline);
			mViewShare = (ViewGroup) findViewById(R.id.v_share);
			mViewHistory.setOnClickListener(this);
			mViewSettings.setOnClickListener(this);
			mViewFeedback.setOnClickListener(this);
			mViewKeeped.setOnClickListener(this);
			mViewOffline.setOnClickListener(this);
			// A background click reaches onClick but matches no branch there, so it only closes
			// the window.
			mMenuBg.setOnClickListener(this);
			mViewFeedback.setOnClickListener(this);
			mViewShare.setOnClickListener(this);
			
			((TextView)findViewById(R.id.tv_version)).setText("V" + Application.getInstance().getVersionName());
			
		}
		
		@Override
		public void onClick(View v) {
			// Views are matched by identity against the stored fields to choose which screen to
			// open.
			if (v == mViewHistory) {
				HistoryActivity.invoke(MenuPopupWindow.this.mContext);
			} else if (v == mViewSettings) {
				SettingsActivity.invoke(MenuPopupWindow.this.mContext);
			} else if (v == mViewFeedback) {
				FeedbackCenterActivity.invoke(MenuPopupWindow.this.mContext);
			} else if (v == mViewKeeped) {
				KeepedActivity.invoke(MenuPopupWindow.this.mContext);
			} else if (v == mViewOffline) {
				OfflineActivity.invoke(MenuPopupWindow.this.mContext);
			} else if (v == mViewShare) {
				BlutoothShareActivity.invoke(MenuPopupWindow.this.mContext);
			}
			
			// Runs after every click, whether or not a screen was launched, so the activity always
			// hears that the popup closed.
			mMenuPopupWindow.dismiss();
			MenuPopupWindow.this.mContext.onPopupWindowAction(false);
		}
	}
}
