/*
 * A SlipVideoLayout is added to the activity's content view, and a PlayFragment is placed in its
 * header frame. play shows the layout and hands the list to the fragment. stopPlayVideo hides the
 * layout only on a forced close. isShowing reads only that layout's visibility, so back handling
 * and WrapperPlayer's pause and resume follow it. The OnPlayListener is told when playback starts,
 * when it ends and when the screen mode changes.
 */
package com.belvilor.android.vertical_szhj.player;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.extendviews.ExtendVideoView;

import java.util.List;

/**
 * 播放器: 在宿主界面顶部的视频布局里放置PlayFragment并播放
 */
public class Player {

	/**
	 * 播放过程监听
	 */
	public interface OnPlayListener {
		void onStartPlay();

		void onPlayEnd(boolean isForceClose);

		void onScreenModeChange(int mode);
	}

	private PlayFragment mPlayFragment;
	private SlipVideoLayout mSlipVideoLayout;
	private OnPlayListener mOnPlayListener;
	private String mRefer = "";
	private String mChannelWid = "";

	public Player(FragmentActivity activity) {
		// The layout is built and attached before the fragment transaction because its header
		// frame carries R.id.v_play_header, the container the fragment is added to. It starts
		// GONE, so isShowing is false until play.
		mSlipVideoLayout = new SlipVideoLayout(activity);
		mSlipVideoLayout.setVisibility(View.GONE);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(mSlipVideoLayout,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		mPlayFragment = new PlayFragment();
		mPlayFragment.setPlayHelper(this);
		mPlayFragment.setVideoStatusListener(new ExtendVideoView.VideoStatusListener() {
			@Override
			public void onPlayStatusChanged(boolean isPlaying) {
				if (isPlaying && mOnPlayListener != null) {
					mOnPlayListener.onStartPlay();
				}
			}
		});
		FragmentManager fm = activity.getSupportFragmentManager();
		// executePendingTransactions runs the add at once, so the fragment is attached before the
		// constructor returns rather than on a later pass of the main loop.
		fm.beginTransaction().add(R.id.v_play_header, mPlayFragment).commit();
		fm.executePendingTransactions();
	}

	public void setOnPlayListener(OnPlayListener listener) {
		mOnPlayListener = listener;
	}

	/**
	 * 显示视频布局并播放列表中的第index个
	 */
	public void play(List<Video> videos, int index, String refer, String channelWid) {
		mRefer = refer;
		mChannelWid = channelWid;
		mSlipVideoLayout.setVisibility(View.VISIBLE);
		mPlayFragment.play(videos, index);
	}

	/**
	 * 结束播放; 强制关闭时回到竖屏并收起视频布局, 否则视频布局留在原处
	 */
	public void stopPlayVideo(boolean isForceClose) {
		mPlayFragment.stop(isForceClose);
		if (isForceClose) {
			// A forced close from landscape first returns to portrait and then hides the layout.
			if (mPlayFragment.getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				mPlayFragment.switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
			}
			mSlipVideoLayout.setVisibility(View.GONE);
		}
		if (mOnPlayListener != null) {
			mOnPlayListener.onPlayEnd(isForceClose);
		}
	}

	/**
	 * 返回键: 锁屏时不处理, 横屏时回到竖屏; 宿主不关闭(isFinish为false)时关闭正在显示的播放.
	 * 
	 * @return true 宿主可以关闭
	 */
	public boolean onBackPressed(boolean isFinish) {
		// The checks run in a fixed order: locked, then landscape, then showing. For example, in
		// landscape with isFinish false, the first press only returns to portrait, the second
		// stops and hides the player, and the third returns true.
		if (mPlayFragment.isLocked()) {
			return false;
		}
		if (mPlayFragment.getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			mPlayFragment.switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
			return false;
		}
		if (!isFinish && isShowing()) {
			stopPlayVideo(true);
			return false;
		}
		return true;
	}

	/**
	 * PlayFragment切换横竖屏时调用
	 */
	public void changePlayMode(int mode) {
		if (mOnPlayListener != null) {
			mOnPlayListener.onScreenModeChange(mode);
		}
	}

	public boolean isShowing() {
		return mSlipVideoLayout.getVisibility() == View.VISIBLE;
	}

	public PlayFragment getPlayFragment() {
		return mPlayFragment;
	}

	public ExtendVideoView getPlayVideoView() {
		return mPlayFragment.getVideoView();
	}

	public SlipVideoLayout getSlipVideoLayout() {
		return mSlipVideoLayout;
	}

	public String getChannelWid() {
		return mChannelWid;
	}

	public String getRefer() {
		return mRefer;
	}

	/**
	 * 视频布局: 允许滑动播放时, 竖屏下向下拖过三分之一高度缩成右上角的小窗, 点小窗恢复
	 */
	public class SlipVideoLayout extends FrameLayout {

		private FrameLayout mHeaderLayout;
		private boolean mSlipEnabled = true;
		private boolean mSmall;
		private float mDownY;

		SlipVideoLayout(Context context) {
			super(context);
			mHeaderLayout = new FrameLayout(context);
			mHeaderLayout.setId(R.id.v_play_header);
			addView(mHeaderLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		public FrameLayout getHeaderLayout() {
			return mHeaderLayout;
		}

		public boolean isSmallStatus() {
			return mSmall;
		}

		public void setSlipEnabled(boolean enabled) {
			mSlipEnabled = enabled;
		}

		/**
		 * 恢复原大小
		 */
		public void maximize() {
			mSmall = false;
			setScaleX(1f);
			setScaleY(1f);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Touches are only considered in portrait with sliding enabled. A down is always seen
			// here so its raw Y can be recorded. It is taken outright only when the window is
			// already small, so a tap on the small window reaches onTouchEvent.
			if (!mSlipEnabled || mPlayFragment.getPlayMode() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				return false;
			}
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				mDownY = ev.getRawY();
				return mSmall;
			}
			// A move is taken once the finger is more than a third of the height below the down
			// point; the division is integer division. For example, with a 270 px layout, a drag
			// of 91 px is taken and a drag of 90 px is not.
			return ev.getAction() == MotionEvent.ACTION_MOVE && !mSmall && ev.getRawY() - mDownY > getHeight() / 3;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Only the up event decides. When small, any up restores the size. Otherwise the same
			// one-third drag shrinks the layout to half size, pivoting on its top right corner,
			// and hides the controller.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (mSmall) {
					maximize();
					mPlayFragment.getMediaController().setSliping(false);
				} else if (ev.getRawY() - mDownY > getHeight() / 3) {
					mSmall = true;
					setPivotX(getWidth());
					setPivotY(0);
					setScaleX(0.5f);
					setScaleY(0.5f);
					mPlayFragment.getMediaController().hide();
					mPlayFragment.getMediaController().setSliping(true);
				}
			}
			// Returning true always keeps the rest of a gesture coming here once it has been
			// taken.
			return true;
		}
	}
}
