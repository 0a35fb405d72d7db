/*
 * Builds, in code, a title and three action buttons (keep, share, more) that all act on the video
 * set through setCurVideo. setVideoDesc switches between a horizontal bar that shows the title and
 * a vertical column with only the actions. Each button tap runs its action with the refer read
 * from the hosting BaseActivity, then notifies the OnChangeListener if one is set. resetCurVideo
 * re-reads the title and the keep state and can be called again to pick up a changed keep state.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.Keeper;
import com.belvilor.android.vertical_szhj.popwindow.ItemMenuPopupWindow;
import com.belvilor.android.vertical_szhj.share.Sharer;
import com.belvilor.android.vertical_szhj.ui.BaseActivity;

/**
 * 当前视频的操作栏: 保存、分享、更多(ItemMenuPopupWindow). 描述模式下横排并显示标题, 否则竖排(播放器侧栏)
 */
public class VideoDescActionBar extends LinearLayout implements View.OnClickListener {

	/**
	 * 用户对视频做了操作
	 */
	public interface OnChangeListener {
		void onChange();
	}

	private Video mCurVideo;
	private TextView mTitleTv;
	private TextView mKeepTv;
	private TextView mShareTv;
	private TextView mMoreTv;
	private ItemMenuPopupWindow mMenuPopupWindow;
	private OnChangeListener mOnChangeListener;

	public VideoDescActionBar(Context context) {
		this(context, null);
	}

	public VideoDescActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		mTitleTv = new TextView(context);
		mTitleTv.setMaxLines(2);
		// Width 0 with weight 1 lets the title take all the space the buttons leave in the
		// horizontal layout, and at most two lines bound its height.
		addView(mTitleTv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		mKeepTv = addAction(R.string.action_keep, R.drawable.ic_item_keep);
		mShareTv = addAction(R.string.action_share, R.drawable.ic_item_share);
		mMoreTv = addAction(R.string.play_action_more, android.R.drawable.ic_menu_more);
	}

	/**
	 * Makes a centered text button with its icon above the text, padded on all sides by
	 * global_padding. It is appended after the views already added, so the order of calls sets the
	 * on-screen order.
	 */
	private TextView addAction(int textId, int iconId) {
		TextView tv = new TextView(getContext());
		tv.setText(textId);
		tv.setGravity(Gravity.CENTER);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
		// getDimension returns pixels as a float, and the cast truncates it, so 12.75 becomes 12.
		int padding = (int) getResources().getDimension(R.dimen.global_padding);
		tv.setPadding(padding, padding, padding, padding);
		tv.setOnClickListener(this);
		addView(tv);
		return tv;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mOnChangeListener = listener;
	}

	public void setCurVideo(Video video) {
		mCurVideo = video;
		// Refreshes right away; with a null video the field is cleared but the old title and keep
		// text stay on screen.
		resetCurVideo();
	}

	/**
	 * true: 描述模式(横排, 显示标题); false: 播放器侧栏(竖排, 只有操作)
	 */
	public void setVideoDesc(boolean isDesc) {
		setOrientation(isDesc ? HORIZONTAL : VERTICAL);
		mTitleTv.setVisibility(isDesc ? VISIBLE : GONE);
	}

	/**
	 * 按当前视频刷新标题和保存状态
	 */
	public void resetCurVideo() {
		if (mCurVideo == null) {
			return;
		}
		// The title is parsed as HTML, so markup in it is rendered rather than shown as text.
		mTitleTv.setText(Html.fromHtml(mCurVideo.title));
		// The keep record is looked up by the video's wid; no record means the video is not kept.
		KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", mCurVideo.wid);
		mKeepTv.setText(kv == null ? R.string.action_keep : R.string.video_keeped);
	}

	@Override
	public void onClick(View v) {
		// The refer is read before the clicked view is checked, so every tap needs the context to
		// be a BaseActivity.
		String refer = ((BaseActivity) getContext()).getRefer();
		if (v == mKeepTv) {
			Keeper.keep(getContext(), null, mCurVideo, refer, true);
		} else if (v == mShareTv) {
			Sharer.share((Activity) getContext(), mCurVideo, refer, "");
		} else if (v == mMoreTv) {
			// The popup is built on first use and then reused, getting the current video and refer
			// before each show.
			if (mMenuPopupWindow == null) {
				mMenuPopupWindow = new ItemMenuPopupWindow(getContext());
			}
			mMenuPopupWindow.setVideo(mCurVideo);
			mMenuPopupWindow.setRefer(refer);
			mMenuPopupWindow.show();
		}
		// The listener is optional and is told after any of the three actions, not only after a
		// keep.
		if (mOnChangeListener != null) {
			mOnChangeListener.onChange();
		}
	}
}
