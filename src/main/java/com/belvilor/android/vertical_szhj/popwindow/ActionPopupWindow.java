/*
 * Inflates a full-screen popup that holds a container of icon-and-label rows and shows it over the
 * activity's content view. The backdrop fades in, and the rows then slide in one after another.
 * Subclasses choose and wire the rows by overriding resetMenuContainer, which the constructor
 * calls, and they may trim or rebuild mMenuItemViews before calling show. Only views in
 * mMenuItemViews when show runs are revealed, and a tap on the backdrop dismisses the window.
 */
package com.belvilor.android.vertical_szhj.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表item面板操作的泛型
 */
public abstract class ActionPopupWindow {

    /**
     * Three stock rows built once per instance in the constructor; subclasses attach click
     * listeners and decide which of them appear.
     */
    protected TextView mTvShare, mTvDelete, mTvKeep;
    protected PopupWindow mPopupWindow;

    protected Context mContext;
    //菜单面板container
    protected ViewGroup mMenuContainer;
    //呼出menu的背景
    protected ViewGroup mMenuArea;

    /**
     * Rows the next show will reveal, in the order they sit in the container; a row left out of
     * this list may still be in the container but stays GONE.
     */
    protected List<View> mMenuItemViews;

    //依次显示菜单项并滑入
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries one row, which becomes visible and slides in over 200 ms from
            // one parent width to the right back to its own place. The no-argument Handler binds
            // to the looper of the thread that builds the window, so construct it on the UI
            // thread.
            View view = (View) msg.obj;
            view.setVisibility(View.VISIBLE);

            Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 0f);
            translateAnimation.setDuration(200);
            view.setAnimation(translateAnimation);
            translateAnimation.start();
        }
    };

    public ActionPopupWindow(Context context) {
        this.mContext = context;
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.include_item_menu, null);
        // Focusable and sized to fill the parent, so the popup covers the screen and takes key
        // input.
        mPopupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
        // On older platform versions a popup needs a background, even an empty one, before the
        // back key or an outside touch can dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());

        mMenuContainer = (ViewGroup) popupView.findViewById(R.id.v_menu_container);
        mMenuArea = (ViewGroup) popupView.findViewById(R.id.v_menu_area);
        mMenuArea.setOnClickListener(new ExOnclickListener());

        mTvShare = createMenuView(R.string.action_share, R.drawable.ic_item_share);
        mTvDelete = createMenuView(R.string.action_delete, R.drawable.ic_item_delete);
        mTvKeep = createMenuView(R.string.action_keep, R.drawable.ic_item_keep);

        // The list must exist before resetMenuContainer runs, since overrides called from here
        // fill it as well.
        mMenuItemViews = new ArrayList<View>();

        // Called during construction, so an override runs before the subclass constructor body and
        // before subclass field initializers; any field it assigns must have no initializer, or
        // that initializer would overwrite it.
        resetMenuContainer();
    }

    protected void resetMenuContainer() {
        mMenuItemViews.clear();
        mMenuItemViews.add(mTvShare);
        mMenuItemViews.add(mTvKeep);
        mMenuItemViews.add(mTvDelete);

        mMenuContainer.removeAllViews();
        for(View view : mMenuItemViews) {
            view.setVisibility(View.GONE);
            mMenuContainer.addView(view);
        }
    }

    //菜单面板显示动画
    private void startMenuAnimation() {
        // Hiding and then showing the backdrop restarts its 260 ms fade-in on every show.
        mMenuArea.setVisibility(View.GONE);
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(260);
        mMenuArea.setVisibility(View.VISIBLE);
        mMenuArea.setAnimation(animation);
        animation.start();

        // The first row appears at 160 ms and each later row 50 ms after the one before; with
        // three rows that is 160, 210 and 260 ms.
        int delay = 160;
        for(View view : mMenuItemViews) {
            // Each row starts hidden, so it shows only when its delayed message arrives.
            view.setVisibility(View.GONE);
            Message msg = new Message();
            msg.obj = view;

            mHandler.sendMessageDelayed(msg, delay);
            delay = delay + 50;
        }


    }

    public void show() {
        // mContext must be a BaseActivity; the popup is anchored to its content root at offset 0,
        // 0.
        View view = ((BaseActivity) mContext).findViewById(android.R.id.content);
        mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
        startMenuAnimation();
    }

    /**
     * 设置操作项行
     * @param resText
     */
    protected TextView createMenuView(int resText, int resIcon) {
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Leaves 18 dp above each row and 20 dp to its right.
        pm.setMargins(0, ScreenUtil.dip2px(mContext, 18), ScreenUtil.dip2px(mContext, 20), 0);

        TextView tv = new TextView(mContext);
        tv.setLayoutParams(pm);
        tv.setTextColor(mContext.getResources().getColor(R.color.text_a1));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_mid));
        // The icon sits to the right of the label.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, resIcon, 0);
        tv.setCompoundDrawablePadding(ScreenUtil.dip2px(mContext, 10));
        tv.setGravity(Gravity.CENTER);
        tv.setText(resText);
        tv.setVisibility(View.GONE);
        return tv;
    }

    private class ExOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Set on the backdrop, so a tap there closes the menu.
            if(mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
        }

    }

}
