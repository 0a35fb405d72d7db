/*
 * Stand-in for the native media-player library io.vov.vitamio (its decoder and renderer, as the app's
 * maker customised it). It decodes nothing: it reads the media's bytes (segment files or URLs), reports
 * buffering, prepared and completion through the listeners on the main looper, and plays on a clock
 * that takes a fixed number of bytes as one second of media.
 */
package io.vov.vitamio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 媒体播放器(替身): 不解码,只按字节数计时
 */
public class MediaPlayer {

	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_ERROR_UNKNOWN = 1;

	/**
	 * The stand-in's clock: this many bytes of media play as one second.
	 */
	private static final int BYTES_PER_SECOND = 256;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String[] mSources;
	private int mBufferSize;
	private long mDuration;
	/** Position at mClockStart. */
	private long mPosition;
	private long mClockStart;
	private float mSpeed = 1f;
	private boolean mPlaying;
	private volatile boolean mReleased;

	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnInfoListener mOnInfoListener;

	private final Runnable mEndRunnable = new Runnable() {
		@Override
		public void run() {
			mPosition = mDuration;
			mPlaying = false;
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(MediaPlayer.this);
			}
		}
	};

	/**
	 * The media in play order: one URI, or the segments of one video (paths or URLs).
	 */
	public void setDataSource(String[] sources) {
		mSources = sources;
	}

	/**
	 * Bytes to read before buffering counts as full (percent of it is reported).
	 */
	public void setBufferSize(int bufferSize) {
		mBufferSize = bufferSize;
	}

	/**
	 * Reads the media on a worker thread: buffering start, buffering percent, then prepared and
	 * buffering end (or an error) on the main looper.
	 */
	public void prepareAsync() {
		post(new Runnable() {
			@Override
			public void run() {
				info(MEDIA_INFO_BUFFERING_START);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		}).start();
	}

	private void load() {
		long total = 0;
		int percent = -1;
		try {
			byte[] buf = new byte[8192];
			for (String src : mSources) {
				InputStream in = open(src);
				try {
					int n;
					while (!mReleased && (n = in.read(buf)) > 0) {
						total += n;
						final int p = (int) Math.min(100, total * 100 / Math.max(1, mBufferSize));
						if (p != percent) {
							percent = p;
							post(new Runnable() {
								@Override
								public void run() {
									if (mOnBufferingUpdateListener != null) {
										mOnBufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, p);
									}
								}
							});
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			post(new Runnable() {
				@Override
				public void run() {
					// An error left unhandled ends the play as a completion.
					if (mOnErrorListener == null || !mOnErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0)) {
						mEndRunnable.run();
					}
				}
			});
			return;
		}
		final long duration = total * 1000 / BYTES_PER_SECOND;
		post(new Runnable() {
			@Override
			public void run() {
				mDuration = duration;
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(MediaPlayer.this);
				}
				if (!mReleased) {
					info(MEDIA_INFO_BUFFERING_END);
				}
			}
		});
	}

	private static InputStream open(String src) throws IOException {
		if (src.startsWith("http://") || src.startsWith("https://")) {
			return new URL(src).openStream();
		}
		return new FileInputStream(src.startsWith("file://") ? src.substring(7) : src);
	}

	private void post(final Runnable r) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mReleased) {
					r.run();
				}
			}
		});
	}

	private void info(int what) {
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(this, what, 0);
		}
	}

	public void start() {
		if (!mPlaying) {
			mClockStart = SystemClock.uptimeMillis();
			mPlaying = true;
			scheduleEnd();
		}
	}

	public void pause() {
		mPosition = getCurrentPosition();
		mPlaying = false;
		scheduleEnd();
	}

	public void seekTo(long msec) {
		mPosition = Math.max(0, Math.min(msec, mDuration));
		mClockStart = SystemClock.uptimeMillis();
		scheduleEnd();
	}

	/**
	 * 1.0 is normal speed; 0.5 plays half as fast.
	 */
	public void setPlaybackSpeed(float speed) {
		mPosition = getCurrentPosition();
		mClockStart = SystemClock.uptimeMillis();
		mSpeed = speed;
		scheduleEnd();
	}

	private void scheduleEnd() {
		mHandler.removeCallbacks(mEndRunnable);
		if (mPlaying) {
			mHandler.postDelayed(mEndRunnable, (long) Math.ceil((mDuration - getCurrentPosition()) / mSpeed));
		}
	}

	public long getCurrentPosition() {
		long pos = mPosition;
		if (mPlaying) {
			pos += (long) ((SystemClock.uptimeMillis() - mClockStart) * mSpeed);
		}
		return Math.min(pos, mDuration);
	}

	public long getDuration() {
		return mDuration;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	/**
	 * Stops the clock and drops every report still to come.
	 */
	public void release() {
		mReleased = true;
		mPlaying = false;
		mHandler.removeCallbacksAndMessages(null);
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}
}
