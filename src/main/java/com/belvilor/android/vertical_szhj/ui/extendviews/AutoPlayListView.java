/*
 * Extends the scrolling list so that the most visible video row plays a preview in place. One
 * ExtendVideoView is created on the first play and moved into the row's tagged container. play
 * reads local segment files or resolves online urls on a worker thread; stopCurrent detaches the
 * view and restores the card, and onScroll calls it once the row leaves the screen. After
 * playCurrentVideo or clickPlayCurrentVideo, every scroll that comes to rest plays the row then
 * most visible, until stopPlayVideo. The last stopped wid and its position feed
 * analyticsPlayStatus.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.ui.widget.ScrollOverListView;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.util.List;

/**
 * 自动播放列表: 停止滚动后在最显眼的视频行里预览播放该视频. 本地有文件或Wi-Fi下自动播放, 否则等点击播放.
 * 行由VideoListBigModelAdapter按位置打上vd_container_tag/vd_ctrl_attr_tag标签.
 */
public class AutoPlayListView extends ScrollOverListView implements AbsListView.OnScrollListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private ExtendVideoView mVideoView;
	private VideoCtrlAttribute mCtrlAttr;
	private Video mPlayVideo;
	/** List position (headers counted) of the row playing, -1 for none. */
	private int mPlayPosition = -1;
	/** Set by playCurrentVideo, cleared by stopPlayVideo: only then does scrolling start a play. */
	private boolean mAutoPlay;
	/**
	 * The last video stopped and the player position it reached, both read by analyticsPlayStatus.
	 */
	private String mStoppedWid;
	private long mStoppedPosition;

	public AutoPlayListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	/**
	 * 播放当前行(已在播放则不变)
	 */
	public void playCurrentVideo() {
		mAutoPlay = true;
		int position = getCurrentPosition();
		// Calling again on the same row leaves its play untouched; a different row first stops the
		// current one.
		if (position != mPlayPosition) {
			stopCurrent();
			if (position >= 0) {
				play(position, false);
			}
		}
	}

	public void stopPlayVideo() {
		mAutoPlay = false;
		stopCurrent();
	}

	/**
	 * 重播当前行
	 */
	public void replayCurrentVideo() {
		clickPlayCurrentVideo();
	}

	/**
	 * 点击播放当前行, 不看网络
	 */
	public void clickPlayCurrentVideo() {
		mAutoPlay = true;
		// Stops even the same row so it restarts; force skips the Wi-Fi check in play.
		stopCurrent();
		int position = getCurrentPosition();
		if (position >= 0) {
			play(position, true);
		}
	}

	/**
	 * 预览静音开关, 保存为偏好
	 */
	public void toggleMute(ImageView iv) {
		// The preference defaults to muted, so the first toggle turns the sound on.
		boolean mute = !PrefsUtil.getBooleanPrefs(Constants.FLAG_PRE_VIEW_MUTE, true);
		PrefsUtil.saveBooleanPrefs(Constants.FLAG_PRE_VIEW_MUTE, mute);
		iv.setImageResource(mute ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
		applyMute();
	}

	/**
	 * 进入播放页时上报该视频在列表里是否预览过, 预览到的位置
	 */
	public void analyticsPlayStatus(String wid) {
		// Matches only the most recently stopped preview; any other wid reports pv 0 and position
		// 0.
		boolean previewed = wid.equals(mStoppedWid);
		Analytics.getInstance().event("lpp", "wid:" + wid, "pv:" + (previewed ? 1 : 0),
				"pp:" + (previewed ? mStoppedPosition : 0));
	}

	/**
	 * The video row that shows most, -1 for none; rows still laid out after the list shrank
	 * are skipped.
	 */
	private int getCurrentPosition() {
		int best = -1;
		int bestShown = 0;
		for (int i = 0; i < getChildCount(); i++) {
			int position = getFirstVisiblePosition() + i;
			View row = getChildAt(i);
			// The row's height visible inside the list. A row from -100 to 300 in a 1000-high list
			// shows 300; one from 800 to 1200 shows 200.
			int shown = Math.min(row.getBottom(), getHeight()) - Math.max(row.getTop(), 0);
			// A tie keeps the earlier row, since shown must be strictly larger. Rows without a
			// container tag for their position, such as headers, are skipped.
			if (shown > bestShown && position < getCount() - getFooterViewsCount() && row.findViewWithTag("vd_container_tag" + position) != null) {
				best = position;
				bestShown = shown;
			}
		}
		return best;
	}

	private void play(int position, boolean force) {
		final Video video = (Video) getItemAtPosition(position);
		// A true result means the video's segments are read from disk below, so no network is
		// needed.
		boolean local = FileHelper.downloadVideo(video.wid);
		// Without force, a remote preview needs Wi-Fi. Returning here leaves mPlayPosition at -1,
		// so the next idle scroll tries again.
		if (!force && !local && !NetworkUtil.isWifiAvailable()) {
			return;
		}
		// The child index is the list position minus the first visible position.
		View row = getChildAt(position - getFirstVisiblePosition());
		// One view serves every row, so its listeners are attached only once.
		if (mVideoView == null) {
			mVideoView = new ExtendVideoView(getContext());
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setOnErrorListener(this);
		}
		((ViewGroup) row.findViewWithTag("vd_container_tag" + position)).addView(mVideoView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mCtrlAttr = (VideoCtrlAttribute) row.findViewWithTag("vd_ctrl_attr_tag" + position);
		mCtrlAttr.mVideoClickPlay.setVisibility(View.GONE);
		mCtrlAttr.mVideoReplay.setVisibility(View.GONE);
		mCtrlAttr.mVideoPlay.setVisibility(View.VISIBLE);
		// Set before the async url lookup, so the lookup's result can be checked against it.
		mPlayVideo = video;
		mPlayPosition = position;
		// The volume follows the mute preference on each play.
		applyMute();
		if (local) {
			String dir = FileHelper.getVideoExistsDir(video.wid);
			List<File> files = FileHelper.getVideoSegments(video.wid, dir);
			String[] paths = new String[files.size()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = files.get(i).getAbsolutePath();
			}
			mVideoView.setVideoSegments(paths, dir);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final VideoResolu vr = new DownloadUrlParser().parseVideoOnline(video, DownloadUrlParser.Resolu.NORMAL, true);
					post(new Runnable() {
						@Override
						public void run() {
							// Drops the result if playback has moved to another video or stopped
							// in the meantime.
							if (video != mPlayVideo) {
								return;
							}
							if (vr == null || CommonUtil.isEmpty(vr.urls)) {
								// With no usable urls, the row goes back to its card.
								stopCurrent();
							} else {
								mVideoView.setVideoSegments(vr.urls.toArray(new String[vr.urls.size()]), FileHelper.getPreviewDir());
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Stops the row playing and puts its card back as before.
	 */
	private void stopCurrent() {
		// With nothing playing there is nothing to stop, and mVideoView may still be null here.
		if (mPlayVideo == null) {
			return;
		}
		mStoppedWid = mPlayVideo.wid;
		// Read before stopping, so the position reached is recorded.
		mStoppedPosition = mVideoView.getCurrentPosition();
		mVideoView.stopPlayback();
		((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
		mCtrlAttr.mVideoImage.setVisibility(View.VISIBLE);
		mCtrlAttr.mVideoClickPlay.setVisibility(View.VISIBLE);
		mCtrlAttr.mVideoReplay.setVisibility(View.GONE);
		mCtrlAttr.mVideoPlay.setVisibility(View.GONE);
		mPlayVideo = null;
		mCtrlAttr = null;
		mPlayPosition = -1;
	}

	private void applyMute() {
		if (mVideoView != null) {
			// Muted is volume 0 on both channels; otherwise full volume, 1.
			float volume = PrefsUtil.getBooleanPrefs(Constants.FLAG_PRE_VIEW_MUTE, true) ? 0f : 1f;
			mVideoView.setVolume(volume, volume);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only once the list comes to rest, and only while auto play is on.
		if (scrollState == SCROLL_STATE_IDLE && mAutoPlay) {
			playCurrentVideo();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The row's view is recycled once it leaves the screen.
		if (mPlayPosition >= 0 && (mPlayPosition < firstVisibleItem || mPlayPosition >= firstVisibleItem + visibleItemCount)) {
			stopCurrent();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The cover stays until the player is prepared, then hides to reveal the video.
		mCtrlAttr.mVideoImage.setVisibility(View.GONE);
	}

	/**
	 * 播完显示重播; 设置了自动播放下一条时滚到下一个视频, 停止滚动后播放它
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mCtrlAttr.mVideoImage.setVisibility(View.VISIBLE);
		mCtrlAttr.mVideoReplay.setVisibility(View.VISIBLE);
		if (PrefsUtil.getBooleanPrefs(Constants.FLAG_AUTO_PLAY_NEXT, true)) {
			// The search starts past the finished row and skips items that are not a Video. When
			// the smooth scroll settles, onScrollStateChanged plays the new row.
			for (int p = mPlayPosition + 1; p < getCount(); p++) {
				if (getItemAtPosition(p) instanceof Video) {
					smoothScrollToPositionFromTop(p, 0);
					break;
				}
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopCurrent();
		// Returning true tells the player the error was handled here.
		return true;
	}
}
