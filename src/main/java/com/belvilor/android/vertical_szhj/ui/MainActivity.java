/*
 * Hosts a three-tab pager (hot, recommended, local) whose fragments are built once into an array
 * indexed by the TAB_ constants; the adapter, page selection, lifecycle forwarding, mute toggling
 * and refer codes all index that same array by the current pager item. A launch intent carrying a
 * video wid is resolved against the offline, zero-second, scanned and kept stores in that order,
 * then offlined, kept or played. An app-wide receiver for local-video add/reduce broadcasts
 * refreshes every tab and recounts the local-tab badge. Back must be pressed twice within 2
 * seconds to exit, and destruction unregisters the receiver, starts downloads and sends analytics,
 * including unsent LdwEvent batches per refer.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.LdwEventDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ScanVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.LdwEvent;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.WaquApplication;
import com.belvilor.android.vertical_szhj.components.Keeper;
import com.belvilor.android.vertical_szhj.components.LocalVideoUtils;
import com.belvilor.android.vertical_szhj.components.OfflineSpaceDialog;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.feedback.FbFloatingWindowService;
import com.belvilor.android.vertical_szhj.feedback.FetchFeedbackInfoTask;
import com.belvilor.android.vertical_szhj.share.sina.SinaAgent;
import com.belvilor.android.vertical_szhj.ui.fragments.BaseFragment;
import com.belvilor.android.vertical_szhj.ui.fragments.HotsFragment;
import com.belvilor.android.vertical_szhj.ui.fragments.LocalFragment;
import com.belvilor.android.vertical_szhj.ui.fragments.RecomFragment;
import com.belvilor.android.vertical_szhj.ui.widget.pageslipindicator.TabPageIndicator;
import com.belvilor.android.vertical_szhj.utils.ShortcutsUtil;
import com.belvilor.android.vertical_szhj.utils.UpdateUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		FetchFeedbackInfoTask.OnFetchedFeedbackInfoListener, TabPageIndicator.OnPageViewChangeListener {

	/**
	 * Tab indices serve both as pager positions and as mFragments indices, since the adapter's
	 * getItem returns mFragments[position].
	 */
	public static final int TAB_HOTS = 0;

	public static final int TAB_RECOM = 1;

	public static final int TAB_LOCAL = 2;
	/**
	 * wid
	 */
    private String mPollVideoWid;
    /**
	 * 分享离线什么的
	 */
	private String mPollVideoAction;

    /**
     * 标签页
     */
	private ViewPager mViewPager;
	/**
	 * Tab strip bound to mViewPager; setChecked switches the page, and setCompoundRightTip draws
	 * the badge count on a tab.
	 */
	private TabPageIndicator mIndicator;
    /**
     * 标签页适配器
     */
	private IndicatorAdapter mIndicatorAdapter;

    /**
     * tab对应的fragment
     */
	private BaseFragment[] mFragments;

	
	/**
	 * 标签页的消息提示
	 */
	private LocalVideoTipReceiver mLocalVideoTipReceiver;

    /**
     * 0秒视频
     */
	public int mZeromVideoCount;
	
	/**
	 * 已下载离线视频
	 */
	private int mOfflineVideoCount;

    /**
     * 点两次退出
     */
    private long mBackPressedTime;

    /**
     * 吐槽框
     */
	private FbFloatingWindowService mFloatingWin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class's onCreate already runs with
		// the content view in place.
		setContentView(R.layout.layer_main);
		super.onCreate(savedInstanceState);
        enableAnalytics(false);

		// initExtra runs first because the mPollVideoWid it may set is read at the end of
		// onCreate.
		initExtra();

		// initData must precede initView, because the adapter created there reads mFragments for
		// its count and items.
		initData();
		initView();

		// Listeners go on views created in initView, so this has to follow it.
		registListener();
		registReceivers();

		// Uses mIndicator, so it must come after initView.
		tipLocalNewVideos();

		OfflineSpaceDialog.check(this);
		
		ShortcutsUtil.createShortcut(this);

		// A start by the user (not a re-create) counts as a launch: the update check sends the
		// count, and the latest-video tip skips a day the app was opened on.
		if (savedInstanceState == null) {
			PrefsUtil.saveIntPrefs(Constants.FLAG_APP_LAUNCH_COUNT, PrefsUtil.getIntPrefs(Constants.FLAG_APP_LAUNCH_COUNT, 0) + 1);
			PrefsUtil.saveLongPrefs(Constants.FLAG_LATEST_LAUNCH_DATE, System.currentTimeMillis());
		}

		UpdateUtil.checkBackgroundDate(this, false);
		
		// The pending action runs only here, and only when the launch intent carried a non-empty
		// wid.
		if(!TextUtils.isEmpty(mPollVideoWid)) {
			doPollVideoAction();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent in initExtra read the new intent instead of the one that first
		// started the activity.
		setIntent(intent);
        initExtra();
	}
	
	/**
	 * 处理启动参数
	 */
	private void initExtra() {
		if (getIntent().getBooleanExtra(Constants.EXTRA_ENTRY_TOPICS, false)) {
			TopicsActivity.invoke(mContext);
		}

		String wid = getIntent().getStringExtra("notification_extra");
		// A null or empty wid leaves any earlier mPollVideoWid and mPollVideoAction unchanged.
		if (!StringUtil.isNull(wid)) {
			mPollVideoWid = wid;
			mPollVideoAction = getIntent().getStringExtra("notification_action_key");
			Analytics.getInstance().event("lvc","wid:"+wid);
		} 
	}

    /**
	 * 初始化数据
	 */
	private void initData() {
		// Array order must match the TAB_ constants; these same instances are handed to the pager
		// and receive resume, pause, refresh and destroy calls.
		mFragments = new BaseFragment[3];
		mFragments[TAB_HOTS] = HotsFragment.getInstance();
		mFragments[TAB_RECOM] = RecomFragment.getInstance();
		mFragments[TAB_LOCAL] = LocalFragment.getInstance();
	}


	/**
	 * 初始化视图
	 */
	private void initView() {
		mTitleBar.setTitleBackInvalid();
		mTitleBar.mImageLogo.setImageResource(R.drawable.ic_title_icon);
		mTitleBar.mImageSearch.setOnClickListener(this);
		
		// The like icon is shown only when the FLAG_HAS_MORE_TOPIC preference is true; it defaults
		// to hidden.
		mTitleBar.mImageLike.setVisibility(PrefsUtil.getBooleanPrefs(Constants.FLAG_HAS_MORE_TOPIC, false) ? View.VISIBLE : View.GONE);
		
		// 吐槽
		mFloatingWin = new FbFloatingWindowService(this);
		mFloatingWin.getMuteIv().setVisibility(View.VISIBLE);
		mFloatingWin.getBubbleTv().setVisibility(View.VISIBLE);
		
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mIndicator = (TabPageIndicator) findViewById(R.id.page_indicator);

		mIndicatorAdapter = new IndicatorAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mIndicatorAdapter);
		mIndicator.setViewPager(mViewPager);
		mIndicator.initData(getResources().getStringArray(R.array.main_fragment_name));

		// 首次使用默认选中最热页面
		if (PrefsUtil.getBooleanPrefs(Constants.FLAG_FIRST_USE, true)) {
			// Clearing the flag makes every later launch open on the recommended tab instead.
			PrefsUtil.saveBooleanPrefs(Constants.FLAG_FIRST_USE, false);
			mIndicator.setChecked(TAB_HOTS);
		} else {
			mIndicator.setChecked(TAB_RECOM);
		}
		
		// 反馈处理
		FetchFeedbackInfoTask task = new FetchFeedbackInfoTask();
		task.setFetchedListener(this);
		// The task runs asynchronously; its count comes back through onFetchedInfo and is shown on
		// the feedback bubble.
		task.execute();
	}

	@Override
	public void onPopupWindowAction(boolean isOpen) {
		super.onPopupWindowAction(isOpen);
		if (mFloatingWin != null) {
			// The floating window is hidden while a popup is open and shown again when it closes.
			mFloatingWin.setVisibility(isOpen ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * 处理分享离线什么的
	 */
	private void doPollVideoAction() {
		// Stores are searched in order (offline, zero-second, scanned, kept) and the first match
		// wins; if none holds the wid, nothing happens.
		Video pollVideo = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class,"wid", mPollVideoWid);
		if (pollVideo == null) {
			pollVideo = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class,"wid", mPollVideoWid);
		}

		if (pollVideo == null) {
			pollVideo = ScanVideoDao.getInstance().getForEq(ScanVideo.class,"wid", mPollVideoWid);
		}
		if (pollVideo == null) {
			pollVideo = KeepVideoDao.getInstance().getForEq(KeepVideo.class,"wid", mPollVideoWid);
		}

		if (pollVideo != null) {
			// "ac_offline" saves a new offline record and the video's topics, then starts its
			// download; "ac_save" keeps it; any other action, including null, plays it as a
			// one-item list at index 0.
			if ("ac_offline".equals(mPollVideoAction)) {
				// 离线
				OfflineVideo offlineVideo = new OfflineVideo(pollVideo);
				OfflineVideoDao.getInstance().save(offlineVideo);
				TopicDao.getInstance().saveTopics(pollVideo.wid, pollVideo.getTopics());
				DownloadHelper.getInstance().download(offlineVideo);
			} else if ("ac_save".equals(mPollVideoAction)) {
				// 收藏
				Keeper.keep(mContext, null, pollVideo, "ppv", true);
			} else {
				// 播放
			    ArrayList<Video> videos = new ArrayList<Video>(1);
			    videos.add(pollVideo);
                PlayActivity.invoke(this, videos, 0, "ppv", "");
			}
		}
	}

	public void refreshRecomData() {
		mFragments[TAB_RECOM].refreshData();
	}

	public void play(List<? extends Video> videos, int index, String refer,String channelWid) {
		PlayActivity.invoke(this, videos, index, refer,channelWid);
	}
	
	
	/**
	 * 获得当前标签位置
	 */
	public int getSelectTab() {
		// The current pager item doubles as the index into mFragments.
		return mViewPager.getCurrentItem();
	}
	
	
	/**
	 * 设置当前显示标签位置
	 */
	public void setSelectTab(int postion) {
		mIndicator.setChecked(postion);
	}

	@Override
	public void onBackPressed() {
		// A zero time means back has not been pressed yet. E.g. presses at t and t+1500 ms set the
		// exit flag and finish; a second press at t+2500 ms only restarts the window and shows the
		// toast again.
		if (mBackPressedTime != 0 && System.currentTimeMillis() - mBackPressedTime <= 2000) {
			PrefsUtil.saveBooleanPrefs(Constants.FLAG_APP_EXIT, true);
			finish();
		} else {
			mBackPressedTime = System.currentTimeMillis();
			CommonUtil.showToast(this, "再按一次退出", Toast.LENGTH_SHORT);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// The mute icon is refreshed only on RESULT_OK. The REQUEST_FLAG_TOPIC_VIDEOS case below
		// refreshes the adapters whatever the result code.
		if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_FLAG_TOPIC_VIDEOS) {
			if (mFloatingWin != null) {
				mFloatingWin.refreshMuteIv();
			}
		}
        // Every result is passed to the Sina agent whatever the request code, so its share flow
        // can complete.
        SinaAgent.getInstance().shareSsoHandler(requestCode, resultCode, data);
		
		switch (requestCode) {
			case Constants.REQUEST_FLAG_PLAY:
				// Returning from playback resumes the visible tab; an offline flag refreshes the
				// recommended tab, and a page-action flag refreshes recommended data and the local
				// adapter too.
				mFragments[getSelectTab()].onFragmentResume();
				if (data != null) {
					boolean offline = data.getBooleanExtra(Constants.EXTRA_PLAY_OFFLINE, false);
					if (offline) {
						mFragments[TAB_RECOM].refreshData();
					}
					
					boolean action = data.getBooleanExtra(Constants.EXTRA_PLAY_PAGE_ACTION, false);
					if (action) {
						mFragments[TAB_RECOM].refreshData();
						((LocalFragment) mFragments[TAB_LOCAL]).refreshAdapter();
					}
				}
				break;
			case Constants.REQUEST_FLAG_SETTINGS:
				//已离线删除
				if (data != null) {
					// Settings reports "has_clear" true after clearing offline videos; only then
					// is the local tab reloaded.
					boolean hasClear = data.getBooleanExtra("has_clear", false);
					if (hasClear) {
						mFragments[TAB_LOCAL].refreshData();
					} 
				}
				break;
			case Constants.REQUEST_FLAG_TOPIC_VIDEOS:
				((LocalFragment) mFragments[TAB_LOCAL]).refreshAdapter();
				((RecomFragment) mFragments[TAB_RECOM]).refreshAdapter();
				((HotsFragment) mFragments[TAB_HOTS]).refreshAdapter();
				break;
		}
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Only the visible tab's fragment is resumed or paused along with the activity.
		mFragments[getSelectTab()].onFragmentResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mFragments[getSelectTab()].onFragmentPause();
	}

	@Override
    protected void onDestroy() {
        // The receiver is unregistered first so no broadcast reaches fragments that are destroyed
        // below; super.onDestroy runs last.
        unRegistReceivers();

		DownloadHelper.getInstance().start();
		
		// Calls destroy on each of the fragments in mFragments.
		mIndicatorAdapter.destroy();
		
		Analytics.getInstance().event("et");
		
	
		// 统计0秒视频等
		Analytics.getInstance().event("zsc","s:" + ZeromVideoDao.getInstance().getDownloadedList(true).size(),
						"c:" + FileHelper.getDirSize(new File(FileHelper.getOfflineDir())));
		
		//analytics
		analyticsScanedWids();

		super.onDestroy();
    }

	@Override
	public void finish() {
		// The floating window is removed before the activity finishes.
		if (mFloatingWin != null) {
			mFloatingWin.remove();
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		// Clicks are routed by comparing the view with the search icon, the mute icon and the
		// feedback bubble.
		if (v == mTitleBar.mImageSearch) {//搜索
			SearchActivity.invoke(this, getRefer());
		} else if (v == mFloatingWin.getMuteIv()) {//静音
			toggleMute(mFloatingWin.getMuteIv());
		} else if (v == mFloatingWin.getBubbleTv()) {//吐槽
			FeedbackCenterActivity.invoke(this);
			// The bubble count is reset to 0 once the feedback center is opened.
			mFloatingWin.setCount(0);
			Analytics.getInstance().event("fec","refer:"+getRefer());
		}
	}
	
	/**
	 * 静音处理
	 * @param iv
	 */
	private void toggleMute(ImageView iv) {
		// Mute is toggled on the visible tab's list, which gets the icon so it can update it.
		switch (getSelectTab()) {
		case TAB_HOTS:
			((HotsFragment) mFragments[TAB_HOTS]).mListView.toggleMute(iv);
			break;
		case TAB_RECOM:
			((RecomFragment) mFragments[TAB_RECOM]).mListView.toggleMute(iv);
			break;
		case TAB_LOCAL:
			((LocalFragment) mFragments[TAB_LOCAL]).mListView.toggleMute(iv);
			break;
		}
	}

    /**
     * 提醒离线视频的增加
     */
	public void tipLocalNewVideos() {
        // 离线视频数目
		List<OfflineVideo> ovs = OfflineVideoDao.getInstance().getDownloadUnScanedList();
		// Badge is the unscanned offline count plus the size of the list removeRepeatVideos
		// returns for the offline and zero-second lists; e.g. 3 offline and 2 zero-second give a
		// badge of 5.
		mOfflineVideoCount = ovs.size();
		
		// 0秒的视频数目
		mZeromVideoCount = LocalVideoUtils.removeRepeatVideos(ovs, ZeromVideoDao.getInstance().getDownloadUnScanedList()).size();
		mIndicator.setCompoundRightTip(mZeromVideoCount + mOfflineVideoCount, TAB_LOCAL);
	}

    /**
     * 清除本地数目
     */
    public void clearLocalTip() {
        // Both counts are zeroed along with the badge, so a later switch to the local tab skips
        // its scroll handling.
        mOfflineVideoCount = 0;
        mZeromVideoCount = 0;
        mIndicator.setCompoundRightTip(0, TAB_LOCAL);
    }

	@Override
	public void onFetchedInfo(int infoCount) {
		// 更新吐槽数目
		mFloatingWin.setCount(infoCount);
	}
	
	@Override
	public void OnPageSelected(int currentTab) {
		//first resume
		mFragments[currentTab].onFragmentResume();
		
		//pause last
		if(currentTab-1>=0) {
			mFragments[currentTab-1].onFragmentPause();
		}
		//pause future
		if(currentTab+1<mFragments.length) {
			mFragments[currentTab+1].onFragmentPause();
		}
		
		// Handles pending new local videos. E.g. zero-second 2 and offline 3: the badge keeps 2,
		// the list jumps to the top and the offline count drops to 0; selecting the tab again then
		// scrolls to the zero-second videos and clears the badge. The zero-second count itself is
		// never reset here.
		if(currentTab==TAB_LOCAL && (mZeromVideoCount!=0 || mOfflineVideoCount!=0)) {
			int tipCount = 0;
			if (mZeromVideoCount != 0 && mOfflineVideoCount != 0) {
				tipCount = mZeromVideoCount;
				((LocalFragment) mFragments[TAB_LOCAL]).mListView.setSelection(0);
			} else {
				if (mZeromVideoCount != 0) {
					((LocalFragment) mFragments[TAB_LOCAL]).smoothScrollToZeroms();
				} else {
					((LocalFragment) mFragments[TAB_LOCAL]).mListView.setSelection(0);
				}
			}
				
			//reset tip
			mIndicator.setCompoundRightTip(tipCount, TAB_LOCAL);
			
			mOfflineVideoCount = 0;
		}
	}

	private void registListener() {
		mIndicator.setPageViewChangeListener(this);
		mFloatingWin.getMuteIv().setOnClickListener(this);
		mFloatingWin.getBubbleTv().setOnClickListener(this);
	}

    /**
     * 注册广播接收者
     * 接收本地视频增加或减少的广播
     */
    private void registReceivers() {
        // Registered on the application context, so unregistering must use that same context, as
        // unRegistReceivers does.
        mLocalVideoTipReceiver = new LocalVideoTipReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(VideoDownloader.ACTION_LOCAL_TO_ADD);
		filter.addAction(VideoDownloader.ACTION_LOCAL_TO_REDUCE);
        WaquApplication.getInstance().registerReceiver(mLocalVideoTipReceiver, filter);
    }

    private void unRegistReceivers() {
		// The null check covers a destroy before registration ever happened.
		if (mLocalVideoTipReceiver != null) {
			WaquApplication.getInstance().unregisterReceiver(mLocalVideoTipReceiver);
		}
    }

	@Override
	public String getRefer() {
		// Each tab maps to a fixed refer code; any other tab index throws
		// IllegalArgumentException.
		String refer = null;
		switch (getSelectTab()) {
		case TAB_HOTS:
			refer = "ptop";
			break;
		case TAB_RECOM:
			refer = "phome";
			break;
		case TAB_LOCAL:
			refer = "pzerom";
			break;
		default:
			throw new IllegalArgumentException("refer not find");
		}
		return refer;
	}
	
	private void analyticsScanedWids() {
		// For each refer with unsent events, each event is marked sent and saved, then appended as
		// "wid#ctag#attr~"; e.g. two events yield "w1#c1#a1~w2#c2#a2~", sent as one "ldw" event
		// for that refer.
		List<LdwEvent> listRefer = LdwEventDao.getInstance().getBySendGroupByRefer();
		for(LdwEvent lr : listRefer) {
			StringBuilder sb = new StringBuilder();
			List<LdwEvent> ldws = LdwEventDao.getInstance().getBySend(lr.refer);
			for(LdwEvent ldw : ldws) {
                ldw.isSend = 1;
				LdwEventDao.getInstance().update(ldw);
				sb.append(ldw.wid).append("#");
				sb.append(ldw.ctag).append("#");
				sb.append(CommonUtil.generalVideoAttr(ldw.position,ldw.offlineable,ldw.keepable,ldw.autoOffline));
				sb.append("~");
			}
			Analytics.getInstance().event("ldw","wids:"+sb.toString(),"refer:"+lr.refer); 
		}
	}

	/**
	 * 本地视频增减的广播接收者
	 */
	private class LocalVideoTipReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are acted on only when their "package" extra equals this app's package
			// name.
			String pkg = intent.getStringExtra("package");
            //看是否是本包名的广播
			if (context.getPackageName().equals(pkg)) {
				//local refresh
				mFragments[TAB_LOCAL].refreshData();
				//recom refresh
				mFragments[TAB_RECOM].refreshData();
				//hots refresh
				mFragments[TAB_HOTS].refreshData();

				//not current page to notice
				if (mViewPager.getCurrentItem() != TAB_LOCAL) {
					// The badge is recounted only while the local tab is not showing and the extra
					// is a ZeromVideo or OfflineVideo.
					Serializable v = intent.getSerializableExtra("waqu_extra_video");
					if(v!=null && (v instanceof ZeromVideo || v instanceof OfflineVideo)) {
						tipLocalNewVideos();
					}
				}
			}
		}

	}
	
	//page adapter
	public class IndicatorAdapter extends FragmentPagerAdapter {

		/**
		 * getItem returns the prebuilt fragments from mFragments, and getCount gives 0 while that
		 * array is still null.
		 */
		public IndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments[position];
		}

		@Override
		public int getCount() {
			return mFragments == null ? 0 : mFragments.length;
		}
		
		public void destroy() {
			for(BaseFragment bf : mFragments) {
				bf.destroy();
			}
		}

	}
}
