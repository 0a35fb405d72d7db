/*
 * Builds a Player on the activity and forwards calls to it. pause and resume are guarded by
 * isShowing, so a hidden player's fragment is neither paused nor resumed.
 */
package com.belvilor.android.vertical_szhj.player;

import android.support.v4.app.FragmentActivity;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.vertical_szhj.ui.extendviews.ExtendVideoView;

import java.util.List;

/**
 * 宿主界面使用的播放器: 播放视频列表, 随界面暂停和恢复
 */
public class WrapperPlayer {

	private Player mPlayer;

	public WrapperPlayer(FragmentActivity activity) {
		mPlayer = new Player(activity);
	}

	public void playVideos(List<Video> videos, int position, String refer, String channelWid) {
		mPlayer.play(videos, position, refer, channelWid);
	}

	/**
	 * 是否允许拖动视频缩成小窗
	 */
	public void enableSlipPlay(boolean enable) {
		mPlayer.getSlipVideoLayout().setSlipEnabled(enable);
	}

	public void setOnPlayListener(Player.OnPlayListener listener) {
		mPlayer.setOnPlayListener(listener);
	}

	public void resume() {
		if (mPlayer.isShowing()) {
			mPlayer.getPlayFragment().onFragmentResume();
		}
	}

	public void pause() {
		if (mPlayer.isShowing()) {
			mPlayer.getPlayFragment().onFragmentPause();
		}
	}

	/**
	 * 正在播放或缓冲, 且未播完
	 */
	public boolean isPlaying() {
		ExtendVideoView videoView = mPlayer.getPlayVideoView();
		// Buffering counts as playing. A finished video does not count, even if the view still
		// reports playing or buffering.
		return (videoView.isPlaying() || videoView.isBuffering()) && !mPlayer.getPlayFragment().isCompletion();
	}

	public Player getPlayer() {
		return mPlayer;
	}
}
