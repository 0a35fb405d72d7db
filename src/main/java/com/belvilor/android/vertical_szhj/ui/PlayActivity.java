/*
 * Plays a list of videos from a chosen index and shows the current video's related videos in a
 * list below the player. onCreate reads the intent extras first, then builds the player and the
 * views, and then posts WHAT_PLAY_DELAYED. The handler plays mCurVideos from mCurPosition and, 150
 * ms later, seeks to mCurVideoPos. Tapping a related item goes through playRelationVideo, which
 * swaps the list, index and video and resets the position to zero; setContext then refreshes the
 * description views and starts a RequestDataTask. finish() hands the offline flag, or the current
 * video and position, plus the action flag, back to the caller.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.LocalVideoUtils;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.VideosContent;
import com.belvilor.android.vertical_szhj.player.Player;
import com.belvilor.android.vertical_szhj.player.WrapperPlayer;
import com.belvilor.android.vertical_szhj.ui.adapters.RelationVideoAdapter;
import com.belvilor.android.vertical_szhj.ui.extendviews.LoadStatusView;
import com.belvilor.android.vertical_szhj.ui.extendviews.VideoDescActionBar;
import com.belvilor.android.vertical_szhj.ui.extendviews.VideoDescTop;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放界面
 * 
 */
public class PlayActivity extends BaseActivity implements LoadStatusView.OnLoadErrorListener, AdapterView.OnItemClickListener, View.OnTouchListener {

	/**
	 * Message code that starts playback; the handler also uses the literal 1002 for the seek that
	 * follows it.
	 */
	public static final int WHAT_PLAY_DELAYED = 1000;
	/**
	 * Kept equal to mCurVideos.get(mCurPosition); initExtra and playRelationVideo set all three
	 * together.
	 */
	private Video mCurVideo;
	private List<Video> mCurVideos;
	private int mCurPosition;
	/**
	 * Passed to playVideos and analytics along with mTopicId; initExtra overwrites both from the
	 * intent, so they are null if the extras are missing.
	 */
	private String mRefer = "";
	private String mTopicId = "";

	private VideoDescActionBar mVideoDescActionBar;
	private VideoDescTop mVideoDescTop;

	private ImageView mVideoEmptyBg;
	private LoadStatusView mLoadStatusView;
	private ListView mListView;
	public WrapperPlayer mPlayer;

	// action 部分操作: true
	public boolean mHasAction = false;

	private MPlayListener mPlayListener;

	/**
	 * Built without a Looper argument, so it runs on the thread that creates the activity, and
	 * both playback and seek run there.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == WHAT_PLAY_DELAYED) {
				mPlayer.playVideos(mCurVideos, mCurPosition, mRefer, mTopicId);
				// seek to the saved position shortly after playback starts
				sendMessageDelayed(mHandler.obtainMessage(1002, mCurVideoPos), 150);
			}else if(msg.what == 1002){
				// msg.obj is the Long boxed when the seek was posted, so later changes to
				// mCurVideoPos do not affect this seek.
				mPlayer.getPlayer().getPlayFragment().seekToPos((Long)msg.obj);
			}

		};
	};

	private RelationVideoAdapter mAdapter;

	public List<Video> getRelationVideos() {
		// Adapter rows mix videos and ads; this returns only the videos, the same list onItemClick
		// indexes into.
		return mAdapter.getFilterAdVideos();
	}
	
	public Topic getCurTopic(){
		// Null after setContext handles a video with no topics.
		return mVideoDescTop.mTopicView.mTopic;
	}

	/**
	 * Any exception, such as an index outside the list, is only logged, and fields assigned before
	 * it keep their new values.
	 */
	public void playRelationVideo(List<? extends Video> list, int position, String refer, String tid) {
		try {
			mRefer = refer;
			mTopicId = tid;
			mCurVideos = (List<Video>) list;
			mCurPosition = position;
			mCurVideo = mCurVideos.get(mCurPosition);
			// A related video starts from its beginning, not at the saved position of the one before.
			mCurVideoPos = 0;
			// Runs before the play message is posted, so the description views and related list
			// already match the new video.
			setContext();
			mHandler.sendEmptyMessage(WHAT_PLAY_DELAYED);
			Analytics.getInstance().event("ldwc", "pos:" + position, "wid:" + mCurVideo.wid, "refer:" + refer, "ctag:" + mCurVideo.ctag);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Starts playback at position 0 of the chosen video.
	 */
	public static void invoke(Activity context, List<? extends Video> videos, int position, String refer, String channelWid) {
		invoke(context, videos, position, refer, channelWid, 0);
	}

	public static void invoke(Activity context, List<? extends Video> videos, int position, String refer, String channelWid, long pos) {
		Intent intent = new Intent(context, PlayActivity.class);
		// The extra must be an ArrayList to be Serializable; a different List implementation
		// throws ClassCastException here.
		intent.putExtra("videos", (ArrayList<? extends Video>)videos);
		intent.putExtra("position", position);
		intent.putExtra("refer", refer);
		intent.putExtra("topicId", channelWid);
		intent.putExtra("videoPos", pos);
		// The result comes back through finish() under this request code.
		context.startActivityForResult(intent, Constants.REQUEST_FLAG_PLAY);
		Analytics.getInstance().event("ldwc", "pos:" + position, "wid:" + videos.get(position).wid, "refer:" + refer, "ctag:" + videos.get(position).ctag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableAnalytics(false);
		setContentView(R.layout.layer_video_play);
		// Order matters: initView calls setContext, which needs mCurVideo from initExtra and
		// mPlayer from initPlayer.
		initExtra();
		initPlayer();
		initView();
		// Posted only after the views exist, so the handler's playVideos call finds them ready.
		mHandler.sendEmptyMessage(WHAT_PLAY_DELAYED);
		registerListener();
	}

	private void initExtra(){
		Intent intent = getIntent();
		mRefer = intent.getStringExtra("refer");
		mTopicId = intent.getStringExtra("topicId");
		mCurPosition = intent.getIntExtra("position", 0);
		// Defaults to 0, so playback starts from the beginning when the caller gives no position.
		mCurVideoPos = intent.getLongExtra("videoPos", 0);
		mCurVideos = (List<Video>)intent.getSerializableExtra("videos");
		// A position outside the list throws here, during onCreate.
		mCurVideo = mCurVideos.get(mCurPosition);
	}

	/**
	 * Seek target for the next play message and the position returned by finish(); only
	 * onBackPressed (portrait) and playRelationVideo change it after start.
	 */
	private long mCurVideoPos;
	private void initPlayer(){
		mPlayListener = new MPlayListener();
		mPlayer = new WrapperPlayer(this);
		mPlayer.enableSlipPlay(false);
		mPlayer.setOnPlayListener(mPlayListener);
	}

	private void initView(){
		mVideoEmptyBg = (ImageView) findViewById(R.id.iv_video_empty);
		mLoadStatusView = (LoadStatusView)findViewById(R.id.lsv_context);
		mListView = (ListView)findViewById(R.id.ll_video_recom_list);
		mBottomBarRl = (RelativeLayout)findViewById(R.id.rl_desc_actionbar);
		mVideoDescActionBar = (VideoDescActionBar)findViewById(R.id.vda_action_bar);
		mVideoDescActionBar.setCurVideo(mCurVideo);
		mVideoDescActionBar.setVideoDesc(true);
		mVideoDescActionBar.setOnChangeListener(new ActionOnChangeListener());
		mVideoDescTop = new VideoDescTop(this);
		// Added before setAdapter, which older Android versions require for header views; it also
		// shifts item positions by getHeaderViewsCount().
		mListView.addHeaderView(mVideoDescTop);
		mAdapter = new RelationVideoAdapter(mContext, "pplays");
		mListView.setAdapter(mAdapter);
		setContext();
	}

	/**
	 * Updates the topic view, the action bar and the placeholder height for mCurVideo, then
	 * reloads related videos.
	 */
	private void setContext(){
		// A video with no topics hides the topic view and clears the topic the video before left.
		if(!CommonUtil.isEmpty(mCurVideo.getTopics())){
			Topic topic = mCurVideo.getTopics().get(0);
			mVideoDescTop.mTopicView.setVisibility(View.VISIBLE);
			mVideoDescTop.mTopicView.setTopic(topic);
		}else{
			mVideoDescTop.mTopicView.setVisibility(View.GONE);
			mVideoDescTop.mTopicView.setTopic(null);
		}
		mVideoDescActionBar.setCurVideo(mCurVideo);
		// Height is aspect ratio times screen width; for example 0.5625 × 1080 = 607.5, truncated
		// to 607 pixels.
		mVideoEmptyBg.getLayoutParams().height = (int)(mPlayer.getPlayer().getPlayFragment().getAspectRatio()*ScreenUtil.getScreenWidth(mContext));
		// Starts a new task on each call; earlier tasks are not cancelled.
		loadRelationVideos();
	}

	@Override
	public String getRefer() {
		// Portrait play mode reports "pplays"; any other mode reports "pplayb".
		return mPlayer.getPlayer().getPlayFragment().getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "pplays" : "pplayb";
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPlayer.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPlayer.pause();
	}
	
	/**
	 * 离线缓存播放场景下 不传回
	 */
	public boolean mHasOfflinePlay;

	
	/**
	 * The offline flag takes precedence: video and position are returned only when it is unset and
	 * the player reports playing. The action flag is added separately.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		if(mHasOfflinePlay){
			intent.putExtra(Constants.EXTRA_PLAY_OFFLINE, mHasOfflinePlay);
		}else if(mPlayer.isPlaying()){
		    intent.putExtra(Constants.EXTRA_VIDEO, mCurVideo);
		    intent.putExtra(Constants.EXTRA_VIDEO_PLAY_POS, mCurVideoPos);
		}
		if(mHasAction){
			intent.putExtra(Constants.EXTRA_PLAY_PAGE_ACTION, mHasAction);
		}
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Position is recorded only in portrait mode, before the player handles back.
		if(mPlayer.getPlayer().getPlayFragment().getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			mCurVideoPos = mPlayer.getPlayer().getPlayVideoView().getCurrentPosition();
		}
		// The activity handles back itself only when the player's handler returns true.
		if(mPlayer.getPlayer().onBackPressed(true)){
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The refer depends on the play mode at the moment of destroy.
		Analytics.getInstance().onPageEnd(getRefer());
		super.onDestroy();
	}

	public void registerListener(){
		mListView.setOnTouchListener(this);
		mListView.setOnItemClickListener(this);
		mLoadStatusView.setLoadErrorListener(this);
	}

	//加载相关视频失败
	@Override
	public void onError() {
		// Retrying reloads the related videos for the current video.
		loadRelationVideos();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Playback stops before the adapter check, so a tap also stops the video when the list
			// is empty.
			mPlayer.getPlayer().stopPlayVideo(false);
			if(mAdapter == null || mAdapter.getCount() == 0)return;
			// Subtracts the header count: with one header, row 3 maps to index 2. Tapping the
			// header gives -1, and the resulting exception is logged by the catch.
			Object obj = mAdapter.getList().get(position - mListView.getHeaderViewsCount());
			if(obj instanceof Video){
				// Empty topic id when the current video has no topic.
				String tid = mVideoDescTop.mTopicView.mTopic == null?"":mVideoDescTop.mTopicView.mTopic.cid;
				List<Video> videos = mAdapter.getFilterAdVideos();
				// The index is looked up in the ad-free list because the clicked object's position
				// in the mixed list can differ.
				playRelationVideo(videos, mAdapter.getVideoIndex(videos, (Video)obj), getRefer(), tid);
			}
			Analytics.getInstance().onPageEnd("pplays");
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private int mMotionY;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Both animations are loaded again on every touch event.
		Animation animationIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
		Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
		int my = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMotionY = my;
			break;
		case MotionEvent.ACTION_MOVE:
			// Y is compared with the last event, not with the touch-down point: 400 to 410 shows
			// the bar (finger moving down), then 410 to 405 hides it.
			if(my - mMotionY > 0){
				if(mBottomBarRl.getVisibility() == View.GONE){
					mBottomBarRl.startAnimation(animationIn);
					mBottomBarRl.setVisibility(View.VISIBLE);
				}
			}else if (my - mMotionY < 0) {
				if(mBottomBarRl.getVisibility() == View.VISIBLE){
					mBottomBarRl.startAnimation(animationOut);
					mBottomBarRl.setVisibility(View.GONE);
				}
			}
			mMotionY = my;
			break;
		}
		// Returning false leaves scrolling and item clicks to the ListView.
		return false;
	}

	private RelativeLayout mBottomBarRl;

	private class MPlayListener implements Player.OnPlayListener{

		@Override
		public void onStartPlay() {}

		@Override
		public void onPlayEnd(boolean isForceClose) {
			// The bottom bar slides back in when playback ends, if it was hidden.
			if(mBottomBarRl.getVisibility() == View.GONE){
				mBottomBarRl.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom));
				mBottomBarRl .setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onScreenModeChange(int mode) {
			// After a screen-mode switch, the action bar and topic view are reapplied from the
			// current state.
			mVideoDescActionBar.resetCurVideo();
			mVideoDescTop.mTopicView.setTopic(getCurTopic());
		}
	}

	private class ActionOnChangeListener implements VideoDescActionBar.OnChangeListener {

		@Override
		public void onChange() {
			// Stays true once set; finish() reports it to the caller.
			mHasAction = true;
		}
	}

	/**
	 * 更新相关视频
	 */
	private void loadRelationVideos(){
		new RequestDataTask().execute();
	}

	private class RequestDataTask extends AsyncTask<Void, Void, List<Object>>{

		@Override
		protected void onPreExecute() {
			mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
		}

		@Override
		protected List<Object> doInBackground(Void... params) {
			List<Object> objs;
			// Local videos are used when Wi‑Fi is unavailable and the current video is downloaded;
			// otherwise the network result is used, falling back to local videos when it is empty
			// or unparsable.
			if(!NetworkUtil.isWifiAvailable() && FileHelper.downloadVideo(mCurVideo.wid)){
				objs = toObjectList(LocalVideoUtils.getLocalVideosForTime(mCurVideo));
			}else{
				String relUrl = getUrl();
				String response = ServiceManager.getNetworkService().getSync(relUrl);
				VideosContent content = JsonUtil.fromJson(response, VideosContent.class);
				if(content == null || CommonUtil.isEmpty(content.datas)){
					objs = toObjectList(LocalVideoUtils.getLocalVideosForTime(mCurVideo));
				}else{
					objs = new ArrayList<Object>();
					// Related videos come first, with ads appended after them.
					objs.addAll(content.datas);
					if(!CommonUtil.isEmpty(content.getAds())){
						objs.addAll(content.getAds());
					}
				}
			}
			return objs;
		}

		@Override
		protected void onPostExecute(List<Object> objs) {
			mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
			// The description header is hidden whenever there is nothing to show.
			mVideoDescTop.setVisibility(CommonUtil.isEmpty(objs)?View.GONE:View.VISIBLE);
			if(CommonUtil.isEmpty(objs)){
				mLoadStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
			}else{
				Analytics.getInstance().onPageStart("pplays");
				mAdapter.setList(objs);
				mAdapter.notifyDataSetChanged();
				// Scrolls back to the top for the newly loaded video.
				mListView.setSelection(0);
			}
		}

		private String getUrl(){
			ParamBuilder build = new ParamBuilder();
			build.append("wid", mCurVideo.wid);
			// Requests ten related videos for the current wid.
			build.append("size", 10);
			return WaquAPI.parseGetUrl(build.getParamList(), WaquAPI.RELATION_VIDEOS);
		}

		private List<Object> toObjectList(List<? extends Object> list){
			if(CommonUtil.isEmpty(list)){
				// Returns null rather than an empty list; onPostExecute treats both as the error
				// status.
				return null;
			}
			List<Object> objs = new ArrayList<Object>();
			for(Object item : list){
				objs.add(item);
			}
			return objs;
		}
	}
}
