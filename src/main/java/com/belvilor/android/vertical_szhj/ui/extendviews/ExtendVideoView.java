/*
 * Wraps the player view so that start, pause, stop, prepare and completion each recheck isPlaying
 * and tell one listener only when the value changes. setVideoSegments opens a list of paths or
 * urls and starts at once, and setVideoURI also starts right away.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

/**
 * 视频控件: 可播放分段视频, 打开后即开始播放, 播放状态变化时通知监听
 */
public class ExtendVideoView extends VideoView {

	/**
	 * 播放状态监听
	 */
	public interface VideoStatusListener {
		void onPlayStatusChanged(boolean isPlaying);
	}

	private VideoStatusListener mVideoStatusListener;
	/**
	 * The last state passed to the listener; it begins false, so the first report is a start.
	 */
	private boolean mLastPlaying;

	public ExtendVideoView(Context context) {
		super(context);
	}

	public ExtendVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoStatusListener(VideoStatusListener listener) {
		mVideoStatusListener = listener;
	}

	/**
	 * 播放分段视频; segments为null时停止播放
	 * 
	 * @param segments 按播放顺序的分段(本地路径或地址)
	 * @param cacheDir 播放器存放分段缓存的目录(替身播放器直接读取分段, 不缓存)
	 */
	public void setVideoSegments(String[] segments, String cacheDir) {
		if (segments == null) {
			stopPlayback();
		} else {
			openVideo(segments);
			start();
		}
	}

	@Override
	public void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		start();
	}

	@Override
	public void start() {
		super.start();
		notifyStatus();
	}

	@Override
	public void pause() {
		super.pause();
		notifyStatus();
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		notifyStatus();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		super.onPrepared(mp);
		notifyStatus();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		super.onCompletion(mp);
		notifyStatus();
	}

	private void notifyStatus() {
		boolean playing = isPlaying();
		// Repeated calls without a change send nothing; start followed by onPrepared, both
		// playing, gives one callback.
		if (playing != mLastPlaying) {
			mLastPlaying = playing;
			if (mVideoStatusListener != null) {
				mVideoStatusListener.onPlayStatusChanged(playing);
			}
		}
	}
}
