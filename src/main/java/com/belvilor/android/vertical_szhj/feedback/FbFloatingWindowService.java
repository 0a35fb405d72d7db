package com.belvilor.android.vertical_szhj.feedback;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.Constants;

/**
 * Floating buttons over an activity: the preview mute switch and the feedback bubble with its
 * unread count. Both start hidden; the activity shows the ones it uses.
 */
public class FbFloatingWindowService {

	private Activity mActivity;
	private View mFloatView;
	private ImageView mMuteIv;
	private TextView mBubbleTv;

	/**
	 * Adds the buttons to the bottom right of the activity's decor view.
	 */
	public FbFloatingWindowService(Activity activity) {
		mActivity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		mFloatView = LayoutInflater.from(activity).inflate(R.layout.include_floating_window, decor, false);
		mMuteIv = (ImageView) mFloatView.findViewById(R.id.iv_mute);
		mBubbleTv = (TextView) mFloatView.findViewById(R.id.tv_bubble);
		refreshMuteIv();
		setCount(0);
		decor.addView(mFloatView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
	}

	public ImageView getMuteIv() {
		return mMuteIv;
	}

	public TextView getBubbleTv() {
		return mBubbleTv;
	}

	/**
	 * Shows the unread feedback count on the bubble, or its label when there is none.
	 */
	public void setCount(int count) {
		mBubbleTv.setText(count > 0 ? String.valueOf(count) : mActivity.getString(R.string.fb_bubble));
	}

	/**
	 * Sets the mute icon from the saved preview mute flag.
	 */
	public void refreshMuteIv() {
		mMuteIv.setImageResource(PrefsUtil.getBooleanPrefs(Constants.FLAG_PRE_VIEW_MUTE, true)
				? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
	}

	public void setVisibility(int visibility) {
		mFloatView.setVisibility(visibility);
	}

	/**
	 * Takes the buttons off the activity.
	 */
	public void remove() {
		((ViewGroup) mActivity.getWindow().getDecorView()).removeView(mFloatView);
	}
}
