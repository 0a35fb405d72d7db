/*
 * Plays a list of videos in a Vitamio-based view inside a fragment, choosing between downloaded
 * local segments and online URLs. Local playback is used when a downloaded copy exists. Otherwise
 * online addresses are parsed on a single background thread and passed back to the main thread
 * through mHandler. mHandler also drives the five-second connection timeout, delayed orientation
 * resets and the play-start timestamp. Player callbacks (prepared, info, error, completion) update
 * loading UI, loop and slow-motion state, watch history and analytics events. Orientation, lock
 * state and layout sizes are coordinated with the owning Player's slip layout.
 */
package com.belvilor.android.vertical_szhj.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.ui.PlayActivity;
import com.belvilor.android.vertical_szhj.ui.extendviews.ExtendVideoView;
import com.belvilor.android.vertical_szhj.ui.extendviews.VideoDescActionBar;
import com.belvilor.android.vertical_szhj.ui.fragments.BaseFragment;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayFragment extends BaseFragment implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, View.OnClickListener, MediaPlayer.OnErrorListener,
		MediaController.OnShownListener, MediaController.OnHiddenListener,
		MediaController.OnPauseStartClickListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnInfoListener {

	/**
	 * What codes for mHandler; each is posted from a player callback, the parse thread or a timer
	 * and handled on the handler's thread.
	 */
	private static final int PLAY_ERROR = 100;
	private static final int PLAY_BUFFER = 101;
	private static final int DOWNLOAD_VIDEO = 102;
	private static final int SCREEN_TO_SENSOR = 103;
	private static final int PLAY_WHAT_TIMEOUT = 104;
	private static final int PLAY_START_TIME = 105;

	/**
	 * Shared by every instance; the static block adds screen-off so the one receiver sees both
	 * screen transitions.
	 */
	private static final IntentFilter SCREEN_FILTER = new IntentFilter(Intent.ACTION_SCREEN_ON);

	static {
		SCREEN_FILTER.addAction(Intent.ACTION_SCREEN_OFF);
	}

	private Activity mActivity;
	private ImageButton mBackIv;
	private ImageButton mScreenIb;
	private TextView mLoadRateView;
	private ImageView mLoadingPb;
	private Animation mLoadingAnim;
	private ExtendVideoView mVideoView;
	private RelativeLayout mRightBarRl;
	private RelativeLayout mVideoviewRl;
	private TextView mVideoViewBg;
	private TextView mPlayActionSlowTv;
	private TextView mPlayActionLoopTv;
	private ImageButton mVideoLockTv;
	/**
	 * Pending seek target in milliseconds; onPrepared seeks to it once and resets it to 0, so a
	 * value set before startPlay takes effect after the new source is prepared.
	 */
	private long mSlowPosition = 0;
	private boolean enableLoop = false;
	private boolean enableSlow = false;
	/**
	 * One-shot flag that makes the next startPlay go online even when a downloaded copy exists;
	 * startPlay clears it after use.
	 */
	private boolean enablePlayLong = false;
	private HorizontalRelationVideosController mRelationVideosContr;
	private VideoDescActionBar mVideoDescActionBar;
	private MediaController mMediaController;
	private Player mPlayer;
	/**
	 * Current layout mode; changeVerticalAspectRatio and onShown branch on portrait versus
	 * anything else.
	 */
	private int mPlayMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	private Video mCurVideo;
	private List<Video> mPlayVideos;
	private DownloadUrlParser.Resolu mResolu = DownloadUrlParser.Resolu.NORMAL;
	private int mCurPlayIndex;
	/**
	 * Base frame ratio height/width; in portrait the video area height is this times the screen
	 * width.
	 */
	private float mAspectRatio = 0.5625f;
	/**
	 * Playback position in milliseconds captured on pause or end; onFragmentResume resumes only
	 * when it is nonzero and handleHistory reads it before playEnd resets it.
	 */
	private long mStopDuration;
	private boolean isLocked;
	private boolean isCompletion;
	/**
	 * Copied from the video's predl flag in startPlay; together with a downloaded file it enables
	 * the "play full version" path and suppresses file cleanup in onError.
	 */
	private boolean hasPredl;
	/**
	 * Chooses the onError branch: a failing local source falls back to online play, a failing
	 * online source shows the error dialog.
	 */
	private boolean isLocalPlay;
	/**
	 * Holds a start timestamp while playing, then playEnd turns it into elapsed milliseconds; 0
	 * means no start has been recorded.
	 */
	private long mPlayStartTime;// 播放开始时间
	/**
	 * Holds the pause timestamp after onFragmentPause, and after onFragmentResume the length of
	 * that pause, which playEnd subtracts from the watch time.
	 */
	private long mPauseTime;
	private ScreenReceiver mScreenReceiver;
	private AlertDialog mPlayErrorDialog;
	private AlertDialog mTimeoutDialog;
	private long loadingTime;
	private ExtendVideoView.VideoStatusListener mVideoStatusListener;

	private DownloadUrlParser parser;
	/**
	 * Single-thread pool, so parse requests run one at a time in submission order.
	 */
	private ExecutorService executorService;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	public float getAspectRatio() {
		return mAspectRatio;
	}

	public void setPlayHelper(Player play) {
		this.mPlayer = play;
	}

	public ExtendVideoView getVideoView() {
		return mVideoView;
	}

	public int getPlayMode() {
		return mPlayMode;
	}

	public MediaController getMediaController() {
		return mMediaController;
	}

	public Player getPlayer() {
		return mPlayer;
	}

	public void seekToPos(long pos) {
		mVideoView.seekTo(pos);
	}

	public boolean isCompletion() {
		return isCompletion;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public Video getCurVideo() {
		return mCurVideo;
	}

	public void setVideoStatusListener(ExtendVideoView.VideoStatusListener listener) {
		this.mVideoStatusListener = listener;
	}

	/**
	 * If the same wid is already playing or buffering and not finished, only a toast is shown; a
	 * different video first ends the current one so its watch time and history are recorded. Loop,
	 * slow and long-play flags are reset for every new list.
	 */
	public void play(List<Video> videos, int playIndex) {
		//正在播放且未完成时 同一视频不处理 否则结束当前播放
		if ((mVideoView.isPlaying() || mVideoView.isBuffering()) && !isCompletion) {
			if (mCurVideo != null && mCurVideo.wid.equals(videos.get(playIndex).wid)) {
				CommonUtil.showToast(mActivity, "正在播放中...", Toast.LENGTH_SHORT);
				return;
			} else {
				playEnd();
			}
		}
		cleanPlayStatus();
		mPlayVideos = videos;
		mCurPlayIndex = playIndex;
		startPlay();
		mMediaController.setSliping(false);
		if (PrefsUtil.getBooleanPrefs(Constants.FLAG_PRE_AUTO_ROTATE, true)) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void cleanPlayStatus() {
		enableLoop = false;
		enableSlow = false;
		enablePlayLong = false;
	}

	private void replay() {
		playEnd();
		startPlay();
	}

	/**
	 * isForceClose true leaves the slip layout as it is; false makes it visible and, unless it is
	 * in small status, maximized with the controller allowed to show.
	 */
	public void stop(boolean isForceClose) {
		//结束播放 重置状态
		playEnd();
		mVideoView.stopPlayback();
		mVideoView.setVideoSegments(null, null);
		// lockScreen toggles, so calling it while locked unlocks and restores sensor orientation.
		if (isLocked) {
			lockScreen();
		}
		mVideoLockTv.setVisibility(View.GONE);
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (!isForceClose) {
			// 恢复视频布局
			mPlayer.getSlipVideoLayout().setVisibility(View.VISIBLE);
			if (!mPlayer.getSlipVideoLayout().isSmallStatus()) {
				mPlayer.getSlipVideoLayout().maximize();
				mMediaController.setSliping(false);
				mMediaController.setAlongShow(true);
			}
		}
	}

	/**
	 * Reports watch time and records history for the current video, then clears the timing fields
	 * so the next start begins from zero.
	 */
	private void playEnd() {
		mStopDuration = mVideoView.getCurrentPosition();
		// Example: start timestamp 10,000, now 70,000 and 15,000 ms paused gives 45,000 ms
		// reported; a start of 0 stays 0 and no event is sent.
		mPlayStartTime = mPlayStartTime == 0 ? 0 : System.currentTimeMillis() - mPlayStartTime - mPauseTime;
		//上报播放时长 扣除暂停时间
		if (mPlayStartTime > 0) {
			Analytics.getInstance().event("st", "wid:" + mCurVideo.wid, "tid:" + mPlayer.getChannelWid(),
					"sd:" + mPlayStartTime, "refer:" + mPlayer.getRefer(),
					"dd:" + (FileHelper.downloadVideo(mCurVideo.wid) ? "1" : "0"), "ctag:" + mCurVideo.ctag,
					"seq:" + mCurVideo.sequenceId);
		}
		// 播放中断 记录进度
		handleHistory();
		mPauseTime = 0;
		mPlayStartTime = 0;
		mStopDuration = 0;
	}

	private void initView(View v) {
		mLoadRateView = (TextView) v.findViewById(R.id.load_rate);
		mBackIv = (ImageButton) v.findViewById(R.id.title_left_back);
		mLoadingPb = (ImageView) v.findViewById(R.id.iv_loading);
		mVideoViewBg = (TextView) v.findViewById(R.id.tv_videoview_bg);
		mPlayActionLoopTv = (TextView) v.findViewById(R.id.tv_play_action_loop);
		mPlayActionSlowTv = (TextView) v.findViewById(R.id.tv_play_action_slow);
		mVideoLockTv = (ImageButton) v.findViewById(R.id.tv_video_lock);
		mScreenIb = (ImageButton) v.findViewById(R.id.mediacontroller_to_screen);
		mRightBarRl = (RelativeLayout) v.findViewById(R.id.rl_fragment_actionbar);
		mVideoviewRl = (RelativeLayout) v.findViewById(R.id.rl_videoview);
		mRelationVideosContr = new HorizontalRelationVideosController(mActivity, v);
		mLoadingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_animation);
		//加载动画
		mLoadingAnim.setInterpolator(new LinearInterpolator());

		mVideoDescActionBar = new VideoDescActionBar(mActivity);
		mVideoDescActionBar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mRightBarRl.addView(mVideoDescActionBar);

		mVideoView = (ExtendVideoView) v.findViewById(R.id.video_view);
		// Needs mVideoView already found, since the controller is attached to it.
		initMediaController(v);

		parser = new DownloadUrlParser();
		executorService = Executors.newFixedThreadPool(1);
	}

	/**
	 * Sets the title and shows the slow and loop buttons only for videos that support them, with
	 * label and icon reflecting the current toggle; rerun after each toggle.
	 */
	private void initTipLayer() {
		//初始化 视频描述
		mMediaController.setFileName(Html.fromHtml(mCurVideo.title).toString());

		if (mCurVideo.slow) {
			mPlayActionSlowTv.setText(enableSlow ? "取消慢放" : "慢放");
			mPlayActionSlowTv.setVisibility(View.VISIBLE);
			mPlayActionSlowTv.setCompoundDrawablesWithIntrinsicBounds(enableSlow ? R.drawable.ic_unslow
					: R.drawable.ic_slow, 0, 0, 0);
		} else {
			mPlayActionSlowTv.setVisibility(View.GONE);
		}
		if (mCurVideo.loop) {
			mPlayActionLoopTv.setText(enableLoop ? "取消循环" : "循环");
			mPlayActionLoopTv.setVisibility(View.VISIBLE);
			mPlayActionLoopTv.setCompoundDrawablesWithIntrinsicBounds(enableLoop ? R.drawable.ic_unloop
					: R.drawable.ic_loop, 0, 0, 0);
		} else {
			mPlayActionLoopTv.setVisibility(View.GONE);
		}
	}

	private void initMediaController(View v) {
		mMediaController = (MediaController) v.findViewById(R.id.video_controller);
		mVideoView.setMediaController(mMediaController);
		// Buffer of 512 * 1024 = 524,288 bytes.
		mVideoView.setBufferSize(512 * 1024);
	}

	/**
	 * The pause button becomes INVISIBLE rather than GONE so the controller layout keeps its space
	 * while loading; the loop and slow buttons are only touched for videos that offer them.
	 */
	private void showLoading(boolean show) {
		mLoadingPb.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoadRateView.setVisibility(show ? View.VISIBLE : View.GONE);
		mVideoViewBg.setVisibility(show ? View.VISIBLE : View.GONE);
		mMediaController.getPauseButton().setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		if (mCurVideo != null && mCurVideo.loop) {
			mPlayActionLoopTv.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (mCurVideo != null && mCurVideo.slow) {
			mPlayActionSlowTv.setVisibility(!show ? View.VISIBLE : View.GONE);
		}
		mLoadingPb.setAnimation(show ? mLoadingAnim : null);
	}

	/**
	 * Runs on every start, so each play refreshes the history entry and marks localWatch 1 when a
	 * downloaded copy exists.
	 */
	private void recordHistory() {
		//保存最近播放和话题
		HisVideo hv = new HisVideo(mCurVideo);
		hv.localWatch = FileHelper.downloadVideo(mCurVideo.wid) ? 1 : 0;
		HisVideoDao.getInstance().save(hv);
		TopicDao.getInstance().saveTopics(mCurVideo.wid, mCurVideo.getTopics());
	}

	// 已下载则本地播放 否则在线播放
	private void startPlay() {
		// A fresh start has no pause time; onPrepared relies on this 0 to record a new start
		// timestamp.
		mPauseTime = 0;

		showLoading(true);
		//清除配置
		mVideoView.stopPlayback();
		mVideoView.setVideoSegments(null, null);
		mMediaController.setAlongShow(false);
		mMediaController.hide();
		// An index past the list end or a null entry stops the player with a toast instead of
		// playing.
		if (mCurPlayIndex >= mPlayVideos.size()) {
			mPlayer.stopPlayVideo(true);
			CommonUtil.showToast(mActivity, "视频有误...", Toast.LENGTH_SHORT);
		} else {
			mCurVideo = mPlayVideos.get(mCurPlayIndex);

			if (mCurVideo == null) {
				mPlayer.stopPlayVideo(true);
				CommonUtil.showToast(mActivity, "视频有误...", Toast.LENGTH_SHORT);
			} else {
				LogUtil.d("------startPlay.wid " + mCurVideo.wid);
				hasPredl = mCurVideo.predl;
				// A new millisecond timestamp per start, sent as "seq" so all events from this
				// start can be grouped.
				mCurVideo.sequenceId = System.currentTimeMillis();
				initTipLayer();
				recordHistory();
				changeVerticalAspectRatio();
				isCompletion = false;
				mVideoDescActionBar.setCurVideo(mCurVideo);
				mVideoDescActionBar.setVideoDesc(false);

				// enablePlayLong forces the online source even for a downloaded video, and is
				// cleared here so only one start uses it.
				if (FileHelper.downloadVideo(mCurVideo.wid) && !enablePlayLong) {
					startLocalPlay();
				} else {
					startDownloadPlay();
					if (enablePlayLong) {
						enablePlayLong = false;
					}
				}
			}
		}
	}

	/**
	 * Segment paths keep the order returned by FileHelper.getVideoSegments, and the directory is
	 * passed alongside them to the view.
	 */
	private void startLocalPlay() {
		//播放本地已下载视频的分段
		isLocalPlay = true;
		String localPath = FileHelper.getVideoExistsDir(mCurVideo.wid);
		List<File> fileSegments = FileHelper.getVideoSegments(mCurVideo.wid, localPath);
		String[] localPaths = new String[fileSegments.size()];
		for (int i = 0; i < fileSegments.size(); i++) {
			localPaths[i] = fileSegments.get(i).getAbsolutePath();
		}
		mVideoView.setVideoSegments(localPaths, localPath);
	}

	/**
	 * No connection posts a network error; a non-Wi-Fi connection asks first, where continuing
	 * parses the online address and the offline choice saves the video for later and stops
	 * playback without playing online.
	 */
	private void startDownloadPlay() {
		//开始播
		isLocalPlay = false;
		if (!NetworkUtil.isConnected(mActivity)) {
			mHandler.sendMessage(mHandler.obtainMessage(PLAY_ERROR, R.string.net_error));
		} else {
			if (NetworkUtil.getNetType() != ConnectivityManager.TYPE_WIFI) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("当前是2g/3g/4g网络，播放会花费流量！");
				builder.setNegativeButton("继续播放", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadPlay();
					}
				});
				builder.setPositiveButton(R.string.video_offline, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int position) {
						OfflineVideo oVideo = new OfflineVideo(mCurVideo);
						OfflineVideoDao.getInstance().save(oVideo);
						((PlayActivity) mActivity).mHasOfflinePlay = true;
						mPlayer.stopPlayVideo(true);
						CommonUtil.showToast(mActivity, "稍后为您离线", Toast.LENGTH_SHORT);
						Analytics.getInstance().event("pmo", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag,
								"seq:" + mCurVideo.sequenceId);
					}

				});
				builder.show();
			} else {
				downloadPlay();
			}
		}
	}

	/**
	 * The five-second timeout is armed only when connected; onPrepared cancels it, otherwise the
	 * handler retries with another address and shows a waiting dialog. Parsing runs on the
	 * executor thread, so its result must go through playBuffer to the handler.
	 */
	private void downloadPlay() {
		//解析下载地址 在线播放
		if (NetworkUtil.isConnected(mActivity)) {
			mHandler.sendEmptyMessageDelayed(PLAY_WHAT_TIMEOUT, 1000 * 5);
		}
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				playBuffer(parser.parseVideoOnline(mCurVideo, mResolu, true));
			}
		});
	}

	/**
	 * Called both from the parse thread and from the timeout branch on the handler thread; a null
	 * result or empty URL list becomes an unknown-error message.
	 */
	private void playBuffer(VideoResolu vr) {

		//将解析到的播放地址发送给主线程
		if (vr == null || CommonUtil.isEmpty(vr.urls)) {
			mHandler.sendMessage(mHandler.obtainMessage(PLAY_ERROR, R.string.VideoView_error_text_unknown));
		} else {
			LogUtil.d("------" + "online url: " + TextUtils.join(";", vr.urls));
			Message message = new Message();
			Bundle bundle = new Bundle();

			bundle.putStringArrayList("online_url", vr.urls);
			message.setData(bundle);
			message.what = PLAY_BUFFER;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Paired with unRegistReceivers in onDestroyView; the receiver must exist before
	 * onFragmentResume reads its screenOn flag.
	 */
	private void registReceivers() {
		mScreenReceiver = new ScreenReceiver();
		mActivity.registerReceiver(mScreenReceiver, SCREEN_FILTER);
	}

	private void unRegistReceivers() {
		if (null != mScreenReceiver) {
			mActivity.unregisterReceiver(mScreenReceiver);
		}
	}

	/**
	 * Passes the listener stored by setVideoStatusListener at this moment, so that setter only
	 * reaches the view when called before onCreateView.
	 */
	private void registListener() {
		mBackIv.setOnClickListener(this);
		mScreenIb.setOnClickListener(this);
		mVideoView.setOnInfoListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoLockTv.setOnClickListener(this);
		mPlayActionLoopTv.setOnClickListener(this);
		mPlayActionSlowTv.setOnClickListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mMediaController.setOnPauseStartClickListener(this);
		mMediaController.setOnShownListener(this);
		mMediaController.setOnHiddenListener(this);
		mVideoView.setOnBufferingUpdateListener(this);
		mVideoView.setVideoStatusListener(mVideoStatusListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layer_play_fragment, null);
		initView(v);
		registListener();
		registReceivers();
		return v;
	}

	@Override
	public void onFragmentResume() {
		// Resumes only with the screen on, nothing playing and a saved position. Example: paused
		// at 100,000 and resumed at 112,000 turns mPauseTime into 12,000 ms of pause.
		if (mScreenReceiver.screenOn && !mVideoView.isPlaying() && mStopDuration != 0) {
			//恢复播放 并计算暂停时长
			mPauseTime = System.currentTimeMillis() - mPauseTime;
			mVideoView.start();
			mVideoView.seekTo(mStopDuration);
		}
	}

	@Override
	public void onFragmentPause() {
		// Stores a timestamp, not a duration; onFragmentResume converts it.
		mPauseTime = System.currentTimeMillis();
		mStopDuration = mVideoView.getCurrentPosition();
		mVideoView.pause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unRegistReceivers();
	}

	/**
	 * Returns the current video's height/width ratio, falling back to mAspectRatio.
	 */
	private float getCurAspectRatio() {
		float aspectRatio = mAspectRatio;
		if (null != mCurVideo && !TextUtils.isEmpty(mCurVideo.videoSize)) {
			String[] wh = mCurVideo.videoSize.split("\\*");
			if (wh != null && wh.length > 1) {
				// videoSize is "width*height" and the result is height/width clamped to [0.5625,
				// 1]. "1280*720" gives 0.5625, and "480*640" gives 1.33, clamped to 1. The result
				// is mAspectRatio (16:9) when the size is missing or has no "*". A non-numeric part
				// throws NumberFormatException.
				aspectRatio = Float.parseFloat(wh[1]) / Float.parseFloat(wh[0]);
				if (aspectRatio > 1f) {
					aspectRatio = 1f;
				} else if (aspectRatio < 0.5625f) {
					aspectRatio = 0.5625f;
				}
			}
		}
		return aspectRatio;
	}

	/**
	 * Small status only hides the controller and sets sliping. Portrait: height = 0.5625 × screen
	 * width, width = height / video ratio; a 1080-pixel screen gives height 607, a 1280*720 video
	 * gives width 1079 and a square video gives 607. Otherwise height is the screen width and
	 * width is screen width / ratio, with the header stretched to the parent.
	 */
	private void changeVerticalAspectRatio() {
		if (mPlayer.getSlipVideoLayout().isSmallStatus()) {
			mMediaController.hide();
			mMediaController.setSliping(true);
		} else if (mPlayMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			mVideoView.getLayoutParams().height = (int) (mAspectRatio * ScreenUtil.getScreenWidth(mActivity));
			mVideoView.getLayoutParams().width = (int) (mVideoView.getLayoutParams().height / getCurAspectRatio());
			mVideoviewRl.getLayoutParams().width = mVideoView.getLayoutParams().width;
			mPlayer.getSlipVideoLayout().getHeaderLayout().getLayoutParams().width = ScreenUtil
					.getScreenWidth(mActivity);
			mPlayer.getSlipVideoLayout().getHeaderLayout().getLayoutParams().height = mVideoView.getLayoutParams().height;
		} else {
			mVideoView.getLayoutParams().height = ScreenUtil.getScreenWidth(mActivity);
			mVideoView.getLayoutParams().width = (int) (ScreenUtil.getScreenWidth(mActivity) / getCurAspectRatio());
			mVideoviewRl.getLayoutParams().width = mVideoView.getLayoutParams().width;
			mPlayer.getSlipVideoLayout().getHeaderLayout().getLayoutParams().height = ScreenUtil
					.getScreenWidth(mActivity);
			mPlayer.getSlipVideoLayout().getHeaderLayout().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	public void switchPlayMode(int mode, boolean sensor) {
		// The Player is told only on an actual mode change, but orientation and layout are
		// reapplied every time.
		if (mode != mPlayMode) {
			mPlayer.changePlayMode(mode);
		}
		mPlayMode = mode;
		mActivity.setRequestedOrientation(mode);
		changeVerticalAspectRatio();
		if (mode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			mScreenIb.setImageLevel(0);
			mRelationVideosContr.hide();
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			mScreenIb.setImageLevel(1);
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Related videos appear in landscape only after completion and only when the
			// full-version button is not offered instead.
			if (isCompletion && !ablePlayLong()) {
				mRelationVideosContr.show(mCurVideo);
			}
		}
		// With sensor true the fixed orientation requested above is immediately replaced by sensor
		// orientation, so the device may rotate again.
		if (sensor) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		mVideoDescActionBar.resetCurVideo();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 缩小模式或隐藏时不处理；未处于传感器方向时延迟切回传感器方向，否则按屏幕宽高切换播放模式
		if (!mPlayer.getSlipVideoLayout().isSmallStatus()
				&& mPlayer.getSlipVideoLayout().getVisibility() != View.GONE) {
			// With auto-rotate on and a fixed orientation requested, sensor orientation is
			// restored five seconds later and the mode is not switched on this change; otherwise
			// the display's width and height decide the mode.
			if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR
					&& PrefsUtil.getBooleanPrefs(Constants.FLAG_PRE_AUTO_ROTATE, true)) {
				mHandler.sendEmptyMessageDelayed(SCREEN_TO_SENSOR, 5000);
			} else {
				DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
				if (dm.widthPixels > dm.heightPixels) {
					switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
							PrefsUtil.getBooleanPrefs(Constants.FLAG_PRE_AUTO_ROTATE, true));
				} else {
					switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
							PrefsUtil.getBooleanPrefs(Constants.FLAG_PRE_AUTO_ROTATE, true));
				}
				super.onConfigurationChanged(newConfig);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mScreenIb) {
			if (mPlayMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, false);
			} else {
				switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
			}
		} else {
			// In landscape the back button returns to portrait first; only in portrait does it
			// stop playback.
			if (v == mBackIv) {
				if (getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
				} else {
					mPlayer.stopPlayVideo(true);
				}
			} else if (v == mVideoLockTv) {
				lockScreen();
			} else if (v == mPlayActionLoopTv) {
				switchPlayLoopAction();
			} else if (v == mPlayActionSlowTv) {
				switchPlaySlowAction();
			}
		}
	}

	/**
	 * After completion with a downloaded preview, the loop button acts as "play full version": it
	 * restarts online and seeks to 5 × 60 × 1000 = 300,000 ms once prepared. Otherwise it only
	 * toggles the loop flag, which takes effect in onCompletion.
	 */
	private void switchPlayLoopAction() {
		if (isCompletion() && ablePlayLong()) {
			enablePlayLong = true;
			mSlowPosition = 5 * 60 * 1000;
			startPlay();
			Analytics.getInstance().event("paa", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag);
		} else if (mCurVideo.loop) {
			enableLoop = !enableLoop;
			initTipLayer();
			Analytics.getInstance().event("pal", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag);
		}
	}

	/**
	 * Saves the current position, stops and restarts so onPrepared can apply the 0.5 speed and
	 * seek back to it.
	 */
	private void switchPlaySlowAction() {
		//切换慢放 从当前位置重新播放
		if (mCurVideo.slow) {
			enableSlow = !enableSlow;
			mSlowPosition = mVideoView.getCurrentPosition();
			mPlayer.stopPlayVideo(false);
			startPlay();
			Analytics.getInstance().event("pas", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag);
		}
	}

	/**
	 * Only for downloaded videos: stores the furthest stop point in whole seconds, e.g. 95,400 ms
	 * becomes 95 and replaces a stored value only if larger.
	 */
	private void handleHistory() {
		if (FileHelper.downloadVideo(mCurVideo.wid)) {
			HisVideo hv = HisVideoDao.getInstance().getForEq(HisVideo.class, "wid", mCurVideo.wid);
			if (hv != null && mStopDuration / 1000 > hv.maxWatchDuration) {
				hv.maxWatchDuration = mStopDuration / 1000;
				HisVideoDao.getInstance().update(hv);
			}
		}
	}

	/**
	 * Toggles lock. Locking removes any pending SCREEN_TO_SENSOR so the delayed message cannot
	 * undo the landscape lock; with auto-rotate off, either branch ends fixed to the current mode.
	 */
	private void lockScreen() {
		if (!isLocked) {
			isLocked = true;
			mVideoLockTv.setImageResource(R.drawable.btn_player_locked);
			mMediaController.setSliping(true);
			mMediaController.hide();
			mVideoLockTv.setVisibility(View.VISIBLE);
			mHandler.removeMessages(SCREEN_TO_SENSOR);
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			isLocked = false;
			mVideoLockTv.setImageResource(R.drawable.btn_player_unlock);
			mMediaController.setSliping(false);
			mMediaController.show();
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		if (!PrefsUtil.getBooleanPrefs(Constants.FLAG_PRE_AUTO_ROTATE, true)) {
			mActivity.setRequestedOrientation(mPlayMode);
		}
	}

	/**
	 * Requires both the video's predl flag and a downloaded copy.
	 */
	private boolean ablePlayLong() {
		return hasPredl && FileHelper.downloadVideo(mCurVideo.wid);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		//循环则重播 否则显示播放完成状态
		if (enableLoop) {
			replay();
		} else {
			isCompletion = true;
			mPlayer.stopPlayVideo(false);
			mVideoViewBg.setVisibility(View.VISIBLE);
			getMediaController().getSeekBar().setProgress(1000);

			if (ablePlayLong()) {
				mPlayActionLoopTv.setText("播放完整版");
				mPlayActionLoopTv.setVisibility(View.VISIBLE);
				mPlayActionLoopTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				//横屏显示 视频推荐
				if (mPlayMode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					mPlayActionLoopTv.setVisibility(View.GONE);
					mRelationVideosContr.show(mCurVideo);
				}
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Speed must be set per preparation because each restart creates a new source.
		mp.setPlaybackSpeed(enableSlow ? 0.5f : 1.0f);
		//准备完成后移除超时消息、关闭弹框、跳转到指定位置
		mHandler.removeMessages(PLAY_WHAT_TIMEOUT);
		if (mTimeoutDialog != null && mTimeoutDialog.isShowing()) {
			mTimeoutDialog.dismiss();
		}
		if (mPlayErrorDialog != null && mPlayErrorDialog.isShowing()) {
			mPlayErrorDialog.dismiss();
		}

		if (mSlowPosition > 0) {
			mVideoView.seekTo(mSlowPosition);
			mSlowPosition = 0;
		}
		// mPauseTime is 0 only after a fresh startPlay, so a resume does not reset the start
		// timestamp or send another start event.
		if (mPauseTime == 0) {
			// 开始播放后统计 防止onFragmentResume引起误差
			mHandler.sendEmptyMessage(PLAY_START_TIME);
			//统计开始播放
			Analytics.getInstance().event("stp", "wid:" + mCurVideo.wid, "tid:" + mPlayer.getChannelWid(),
					"refer:" + mPlayer.getRefer(), "dd:" + (FileHelper.downloadVideo(mCurVideo.wid) ? "1" : "0"),
					"h:" + CommonUtil.getUrlHost(mCurVideo.url), "ctag:" + mCurVideo.ctag,
					"seq:" + mCurVideo.sequenceId);
		}
	}

	@Override
	public void onHidden() {
		//隐藏菜单栏 隐藏锁屏按钮
		mVideoLockTv.setVisibility(View.GONE);
	}

	/**
	 * The lock button and right bar appear with the controller only outside portrait.
	 */
	@Override
	public void onShown() {
		if (getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			mVideoLockTv.setVisibility(View.GONE);
			mRightBarRl.setVisibility(View.GONE);
		} else {
			mVideoLockTv.setVisibility(View.VISIBLE);
			mRightBarRl.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mLoadRateView.setText(percent + "%");
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		// Records when buffering started and pauses playback; the end case restarts it and reports
		// the buffering time in milliseconds.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			loadingTime = System.currentTimeMillis();
			showLoading(true);
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			mVideoView.start();
			showLoading(false);
			mLoadRateView.setText("");
			Analytics.getInstance().event("pli", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag,
					"seq:" + mCurVideo.sequenceId, "tm:" + (System.currentTimeMillis() - loadingTime),
					"h:" + CommonUtil.getUrlHost(mCurVideo.url));
			break;
		}
		// Returns true for every info code, including ones not handled here.
		return true;
	}

	/**
	 * The dialog is built once and reused with the message of each call.
	 */
	private void showErrorDialog(int messageId) {
		if (mPlayErrorDialog != null) {
			mPlayErrorDialog.setMessage(mActivity.getString(messageId));
			if (!mPlayErrorDialog.isShowing() && !mActivity.isFinishing()) {
				mPlayErrorDialog.show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(messageId);
			builder.setPositiveButton("重新播放", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startPlay();
					Analytics.getInstance().event("per", "wid:" + mCurVideo.wid, "ru:" + mResolu.toString(),
							"ctag:" + mCurVideo.ctag, "seq:" + mCurVideo.sequenceId);
				}
			});
			// Stopping sets the activity's mHasOfflinePlay flag before closing playback.
			builder.setNegativeButton("停止播放", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					((PlayActivity) mActivity).mHasOfflinePlay = true;
					mPlayer.stopPlayVideo(true);
					Analytics.getInstance().event("pes", "wid:" + mCurVideo.wid, "ru:" + mResolu.toString(),
							"ctag:" + mCurVideo.ctag, "seq:" + mCurVideo.sequenceId);
				}
			});
			// Unlike the mobile-network dialog, this offline choice also starts the download right
			// away.
			builder.setNeutralButton(R.string.video_offline, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					OfflineVideo oVideo = new OfflineVideo(mCurVideo);
					OfflineVideoDao.getInstance().save(oVideo);
					DownloadHelper.getInstance().download(oVideo);
					((PlayActivity) mActivity).mHasOfflinePlay = true;
					mPlayer.stopPlayVideo(true);
					CommonUtil.showToast(mActivity, "稍后为您离线", Toast.LENGTH_SHORT);
					Analytics.getInstance().event("peo", "wid:" + mCurVideo.wid, "ru:" + mResolu.toString(),
							"ctag:" + mCurVideo.ctag, "seq:" + mCurVideo.sequenceId);
				}
			});
			if (!mActivity.isFinishing()) {
				mPlayErrorDialog = builder.show();
			}
		}
	}

	/**
	 * A local failure falls back to online play and, when the video has no predl flag, marks its
	 * download failed and deletes its files from whichever directory holds them. Returning true
	 * tells the player the error was handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		//本地播放出错则改为在线播放 否则显示错误信息
		if (isLocalPlay) {
			startDownloadPlay();
			// 播放本地文件错误
			if (!hasPredl) {
				//是否为真实下载目录
				if (FileHelper.downloadRealDownVideo(mCurVideo.wid)) {
					//置为下载失败 删除真实下载目录
					KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", mCurVideo.wid);
					if (kv != null) {
						// Resets the stored download state so the video no longer counts as
						// downloaded.
						kv.keepDownload = 2;
						kv.downloadStatus = 0;
						KeepVideoDao.getInstance().update(kv);
					}
					FileHelper.deleteVideoForDir(mCurVideo.wid, FileHelper.getRealDownloadsDir());
				} else {
					//删除离线视频 置为下载失败
					FileHelper.deleteVideoForDir(mCurVideo.wid, FileHelper.getOfflineDir());
					OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid",
							mCurVideo.wid);
					if (ov != null) {
						ov.downloadStatus = 0;
						OfflineVideoDao.getInstance().update(ov);
					}
				}
			}
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(PLAY_ERROR, R.string.VideoView_error_text_unknown));
			Analytics.getInstance().event("pvf", "wid:" + mCurVideo.wid, "what:" + what, "extra:" + extra,
					"ctag:" + mCurVideo.ctag, "seq:" + mCurVideo.sequenceId);
		}
		return true;
	}

	@Override
	public void onPauseStartClick() {
		if (mVideoView.isPlaying()) {
			Analytics.getInstance().event("pcs");
		} else if (!isCompletion()) {
			Analytics.getInstance().event("pcp");
		} else {
			Analytics.getInstance().event("rsp", "wid:" + mCurVideo.wid, "refer:" + mPlayer.getRefer(),
					"dd:" + (FileHelper.downloadVideo(mCurVideo.wid) ? "1" : "0"), "ctag:" + mCurVideo.ctag,
					"seq:" + mCurVideo.sequenceId);
			startPlay();
			mRelationVideosContr.hide();
		}
	}

	/**
	 * Created with the no-argument constructor, so messages are handled on the Looper of the
	 * thread that builds the fragment; parse results and timers reach the UI through here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_ERROR:
				// The message object is a string resource id boxed as Integer.
				showErrorDialog((Integer) msg.obj);
				break;
			case PLAY_BUFFER:
				Analytics.getInstance().event("psls", "wid:" + mCurVideo.wid, "ctag:" + mCurVideo.ctag,
						"seq:" + mCurVideo.sequenceId, "h:" + CommonUtil.getUrlHost(mCurVideo.url));
				ArrayList<String> urls = msg.getData().getStringArrayList("online_url");
				// A single URL is played directly; several URLs are played as segments, with the
				// offline directory used when an offline copy exists and the root directory
				// otherwise.
				if (urls.size() < 2) {
					mVideoView.setVideoURI(Uri.parse(urls.get(0)));
				} else {
					String localPath = FileHelper.getRootDirectory();
					if (FileHelper.downloadOfflineVideo(mCurVideo.wid)) {
						//离线下载的视频使用离线目录
						localPath = FileHelper.getOfflineDir();
					}
					mVideoView.setVideoSegments(urls.toArray(new String[urls.size()]), localPath);
				}
				break;
			case DOWNLOAD_VIDEO:
				break;
			case SCREEN_TO_SENSOR:
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case PLAY_WHAT_TIMEOUT:
				// Fires once per downloadPlay call; if still visible and not playing, it retries
				// with getVideoUrlForYun on this thread and shows or reuses the waiting dialog.
				// "Keep waiting" only logs, and nothing rearms the timer.
				if (mPlayer.isShowing() && !mVideoView.isPlaying()) {
					// 未播放
					playBuffer(parser.getVideoUrlForYun(mCurVideo, mResolu, true));
					if (mTimeoutDialog != null) {
						if (!mTimeoutDialog.isShowing() && !mActivity.isFinishing()) {
							mTimeoutDialog.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setMessage("正在连接视频中...");
						builder.setNegativeButton("停止播放", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								((PlayActivity) mActivity).mHasOfflinePlay = true;
								mPlayer.stopPlayVideo(true);
								Analytics.getInstance().event("pls", "wid:" + mCurVideo.wid,
										"ctag:" + mCurVideo.ctag, "seq:" + mCurVideo.sequenceId);
							}
						});
						builder.setPositiveButton("继续等待", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Analytics.getInstance().event("plw", "wid:" + mCurVideo.wid,
										"ctag:" + mCurVideo.ctag, "seq:" + mCurVideo.sequenceId);
							}
						});
						builder.setNeutralButton(R.string.video_offline, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								OfflineVideo oVideo = new OfflineVideo(mCurVideo);
								OfflineVideoDao.getInstance().save(oVideo);
								DownloadHelper.getInstance().download(oVideo);
								((PlayActivity) mActivity).mHasOfflinePlay = true;
								mPlayer.stopPlayVideo(true);
								CommonUtil.showToast(mActivity, "稍后为您离线", Toast.LENGTH_SHORT);
								Analytics.getInstance().event("plo", "wid:" + mCurVideo.wid,
										"ctag:" + mCurVideo.ctag, "seq:" + mCurVideo.sequenceId);
							}
						});
						if (!mActivity.isFinishing()) {
							mTimeoutDialog = builder.show();
						}
					}
				}
				break;
			case PLAY_START_TIME:
				// Set here instead of in onPrepared so the timestamp is taken after the prepare
				// callback returns.
				mPlayStartTime = System.currentTimeMillis();
				break;
			}
		}

	};

	/**
	 * Tracks screen state for onFragmentResume; turning the screen off pauses, unlocks and returns
	 * to portrait.
	 */
	private class ScreenReceiver extends BroadcastReceiver {

		private boolean screenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
				mVideoView.pause();
				if (isLocked) {
					lockScreen();
				}
				switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
			}
		}
	}
}
