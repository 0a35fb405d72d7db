/*
 * Stand-in for the native media-player library io.vov.vitamio: the media controller, as the app's
 * maker customised it (it sits in the play layout, whose children are its controls).
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvilor.android.vertical_szhj.R;

import io.vov.vitamio.utils.StringUtils;

/**
 * 播放控制条: 播放/暂停、进度、时间、标题; 点按显示或隐藏, 3秒后自动隐藏
 */
public class MediaController extends FrameLayout {

	private static final int DEFAULT_TIMEOUT = 3000;

	public interface OnShownListener {
		void onShown();
	}

	public interface OnHiddenListener {
		void onHidden();
	}

	public interface OnPauseStartClickListener {
		void onPauseStartClick();
	}

	private VideoView mPlayer;
	private ImageButton mPauseButton;
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mEndTime;
	private TextView mFileName;
	private boolean mShowing = true;
	private boolean mSliping;
	private boolean mAlongShow;
	private boolean mDragging;
	private OnShownListener mShownListener;
	private OnHiddenListener mHiddenListener;
	private OnPauseStartClickListener mPauseStartListener;

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			setProgress();
			if (mShowing) {
				postDelayed(this, 1000);
			}
		}
	};

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPauseButton = (ImageButton) findViewById(R.id.mediacontroller_play_pause);
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
		mCurrentTime = (TextView) findViewById(R.id.mediacontroller_time_current);
		mEndTime = (TextView) findViewById(R.id.mediacontroller_time_total);
		mFileName = (TextView) findViewById(R.id.mediacontroller_file_name);
		mProgress.setMax(1000);
		mPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPauseStartListener != null) {
					mPauseStartListener.onPauseStartClick();
				}
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				show(DEFAULT_TIMEOUT);
			}
		});
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				mDragging = true;
				show(0);
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && mPlayer.getDuration() > 0) {
					long pos = mPlayer.getDuration() * progress / 1000;
					mPlayer.seekTo(pos);
					mCurrentTime.setText(StringUtils.generateTime(pos));
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				mDragging = false;
				show(DEFAULT_TIMEOUT);
			}
		});
	}

	void setMediaPlayer(VideoView player) {
		mPlayer = player;
	}

	public void setFileName(String name) {
		mFileName.setText(name);
	}

	/**
	 * While sliping (the video is being moved, made small or locked) the controls do not show.
	 */
	public void setSliping(boolean sliping) {
		mSliping = sliping;
	}

	/**
	 * Shows the controls and keeps them shown until this is turned off.
	 */
	public void setAlongShow(boolean alongShow) {
		mAlongShow = alongShow;
		if (alongShow) {
			show(0);
		}
	}

	public ImageButton getPauseButton() {
		return mPauseButton;
	}

	public SeekBar getSeekBar() {
		return mProgress;
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/**
	 * @param timeout ms until the controls hide; 0 keeps them shown
	 */
	public void show(int timeout) {
		if (mSliping) {
			return;
		}
		if (!mShowing) {
			setChildrenVisibility(VISIBLE);
			mShowing = true;
			if (mShownListener != null) {
				mShownListener.onShown();
			}
		}
		mPauseButton.setImageResource(mPlayer != null && mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
		removeCallbacks(mProgressRunnable);
		post(mProgressRunnable);
		removeCallbacks(mHideRunnable);
		if (timeout != 0 && !mAlongShow) {
			postDelayed(mHideRunnable, timeout);
		}
	}

	public void hide() {
		if (mShowing) {
			setChildrenVisibility(GONE);
			mShowing = false;
			removeCallbacks(mProgressRunnable);
			removeCallbacks(mHideRunnable);
			if (mHiddenListener != null) {
				mHiddenListener.onHidden();
			}
		}
	}

	private void setChildrenVisibility(int visibility) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(visibility);
		}
	}

	private void setProgress() {
		if (mPlayer == null || mDragging) {
			return;
		}
		long position = mPlayer.getCurrentPosition();
		long duration = mPlayer.getDuration();
		if (duration > 0) {
			mProgress.setProgress((int) (1000L * position / duration));
			mEndTime.setText(StringUtils.generateTime(duration));
		}
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
		mCurrentTime.setText(StringUtils.generateTime(position));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mShowing && !mAlongShow) {
				hide();
			} else {
				show(DEFAULT_TIMEOUT);
			}
		}
		return true;
	}

	public void setOnShownListener(OnShownListener l) {
		mShownListener = l;
	}

	public void setOnHiddenListener(OnHiddenListener l) {
		mHiddenListener = l;
	}

	public void setOnPauseStartClickListener(OnPauseStartClickListener l) {
		mPauseStartListener = l;
	}
}
