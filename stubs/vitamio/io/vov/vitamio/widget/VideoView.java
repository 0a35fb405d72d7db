/*
 * Stand-in for the native media-player library io.vov.vitamio: the video view. It renders nothing;
 * it opens the media in the stand-in MediaPlayer and passes its reports to the listeners.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

/**
 * 视频显示控件(替身)
 */
public class VideoView extends View implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

	private MediaPlayer mMediaPlayer;
	private MediaController mMediaController;
	private boolean mPrepared;
	private boolean mBuffering;
	private boolean mTargetPlaying;
	private long mSeekWhenPrepared;
	private int mBufferSize;
	private int mBufferPercent;
	private float mVolume = 1f;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoURI(Uri uri) {
		openVideo(uri.toString());
	}

	/**
	 * Opens the media, given in play order, in a new player.
	 */
	protected void openVideo(String... sources) {
		release();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setBufferSize(mBufferSize);
		mMediaPlayer.setDataSource(sources);
		mMediaPlayer.prepareAsync();
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
		mBuffering = false;
		mBufferPercent = 0;
	}

	public void stopPlayback() {
		release();
		mTargetPlaying = false;
		mSeekWhenPrepared = 0;
	}

	public void start() {
		if (mPrepared) {
			mMediaPlayer.start();
		}
		mTargetPlaying = true;
	}

	public void pause() {
		if (mPrepared) {
			mMediaPlayer.pause();
		}
		mTargetPlaying = false;
	}

	public void seekTo(long msec) {
		if (mPrepared) {
			mMediaPlayer.seekTo(msec);
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	public long getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * -1 until prepared.
	 */
	public long getDuration() {
		return mPrepared ? mMediaPlayer.getDuration() : -1;
	}

	public boolean isPlaying() {
		return mPrepared && mMediaPlayer.isPlaying();
	}

	public boolean isBuffering() {
		return mMediaPlayer != null && mBuffering;
	}

	public int getBufferPercentage() {
		return mBufferPercent;
	}

	/**
	 * Bytes buffered before play goes on; applies from the next media opened.
	 */
	public void setBufferSize(int bufSize) {
		mBufferSize = bufSize;
	}

	/**
	 * Kept as the view's volume; the stand-in plays no sound.
	 */
	public void setVolume(float leftVolume, float rightVolume) {
		// Only the larger of the two levels is stored, and it never reaches the player. Vitamio's
		// VideoView instead passes both channel volumes on to its MediaPlayer.
		mVolume = Math.max(leftVolume, rightVolume);
	}

	public void setMediaController(MediaController controller) {
		mMediaController = controller;
		controller.setMediaPlayer(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(mp);
		}
		if (mSeekWhenPrepared > 0) {
			mp.seekTo(mSeekWhenPrepared);
			mSeekWhenPrepared = 0;
		}
		if (mTargetPlaying && mMediaPlayer == mp) {
			mp.start();
			if (mMediaController != null) {
				mMediaController.show();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mTargetPlaying = false;
		if (mMediaController != null) {
			mMediaController.hide();
		}
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(mp);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mTargetPlaying = false;
		// If no listener handles the error, this stub only returns false. Vitamio's VideoView in
		// that case also hides its media controller and shows an error dialog.
		return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mBufferPercent = percent;
		if (mOnBufferingUpdateListener != null) {
			mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			mBuffering = true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			mBuffering = false;
		}
		return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPlayback();
		super.onDetachedFromWindow();
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}
}
