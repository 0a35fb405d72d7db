/*
 * Shows one topic's videos on two pager tabs, with a like button in the title bar and a floating
 * mute button. The Topic arrives as a serializable extra, and mFragments, indexed by tab, is what
 * the pager adapter serves. Resume, pause, play-current, mute and refresh calls are forwarded to
 * the fragment of the selected tab, or to both fragments for refresh. The like state in mInitLiked
 * is read from TopicLike at start and flipped by onClick, which also updates MyTopicDao and
 * refreshes both fragments.
 */
package com.belvilor.android.vertical_szhj.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.dialog.MAlertDialog;
import com.belvilor.android.vertical_szhj.feedback.FbFloatingWindowService;
import com.belvilor.android.vertical_szhj.share.sina.SinaAgent;
import com.belvilor.android.vertical_szhj.ui.fragments.BaseFragment;
import com.belvilor.android.vertical_szhj.ui.fragments.TopicOrdersBigModelFragment;
import com.belvilor.android.vertical_szhj.ui.fragments.TopicOrdersFragment;
import com.belvilor.android.vertical_szhj.ui.fragments.TopicRecomBigModelFragment;
import com.belvilor.android.vertical_szhj.ui.fragments.TopicRecomFragment;
import com.belvilor.android.vertical_szhj.ui.widget.pageslipindicator.TabPageIndicator;

import java.util.List;

/**
 * Topic screen with two tabs, recommended (TAB_REC) and ranking (TAB_RANK). The fragments are
 * created in initData, or restored by the system when it recreates the screen, and indexed by tab.
 */
public class TopicVideosActivity extends BaseActivity implements View.OnClickListener, TabPageIndicator.OnPageViewChangeListener {

	/**
	 * These tab values double as ViewPager page positions and as indexes into mFragments.
	 */
	public static final int TAB_REC = 0;
	public static final int TAB_RANK = 1;
	
	private ViewPager mViewPager;
	private TabPageIndicator mIndicator;

	private IndicatorAdapter mAdapter;
	private FbFloatingWindowService mFloatingWin;
	private BaseFragment[] mFragments;

	private Topic mTopic;
	private boolean mInitLiked;

	/**
	 * A message whose what is 1 makes the selected tab's list play its current video, and other
	 * values are ignored. Each cast matches the fragment type that initData puts in that tab.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				if(getSelectTab() == TAB_REC)
					((TopicRecomBigModelFragment)mFragments[TAB_REC]).mListView.playCurrentVideo();
				else if(getSelectTab() == TAB_RANK)
					((TopicOrdersBigModelFragment)mFragments[TAB_RANK]).mListView.playCurrentVideo();
				break;
			}
		};
	};

	public static void invoke(Activity context, Topic topic) {
		Intent intent = new Intent(context, TopicVideosActivity.class);
		intent.putExtra("topic", topic);
		// Started for a result with REQUEST_FLAG_TOPIC_VIDEOS. finish always returns RESULT_OK.
		context.startActivityForResult(intent, Constants.REQUEST_FLAG_TOPIC_VIDEOS);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it already exists when the base class's
		// onCreate runs.
		setContentView(R.layout.layer_topic_videos);
		super.onCreate(savedInstanceState);
		enableAnalytics(false);
		initExtra();
		// initData must run before initView, because the pager adapter reads mFragments and
		// initView reads mInitLiked.
		initData();
		initView();
		
		// topic click
		Analytics.getInstance().event("ec", "tid:"+mTopic.cid);
	}

	@Override
	public String getRefer() {
		// The refer depends on the open tab: "ptr" for TAB_REC and "pto" otherwise.
		return getSelectTab() == TAB_REC ? "ptr" : "pto";
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the selected tab's fragment is resumed here. OnPageSelected pauses the tab that is
		// not showing.
		mFragments[getSelectTab()].onFragmentResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFragments[getSelectTab()].onFragmentPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void initExtra() {
		mTopic = (Topic) getIntent().getSerializableExtra("topic");
	}

	public void play(List<? extends Video> videos, int videoIndex, String refer, String wid) {
		PlayActivity.invoke(this, videos, videoIndex, refer, wid);
	}
	
	private void initData() {
		mFragments = new BaseFragment[2];
		// The liked state is read once here, and onClick keeps mInitLiked in step with it
		// afterwards.
		mInitLiked = TopicLike.topicIsLiked(mTopic.cid);
		mFloatingWin = new FbFloatingWindowService(this);
		// The floating window's mute icon is made visible, and its taps reach onClick, which
		// passes them to toggleMute.
		mFloatingWin.getMuteIv().setVisibility(View.VISIBLE);
		mFloatingWin.getMuteIv().setOnClickListener(this);
		
		mFragments[TAB_REC] = TopicRecomBigModelFragment.getInstance(mTopic);
		mFragments[TAB_RANK] = TopicOrdersBigModelFragment.getInstance(mTopic);
	}

	private void initView() {
		mTitleBar.setTitleBgResource(R.color.color_33);
		mTitleBar.mTitleContent.setText(mTopic.name);
		mTitleBar.mImageMenu.setVisibility(View.GONE);
		mTitleBar.mImageSearch.setVisibility(View.GONE);
		mTitleBar.mImageLike.setOnClickListener(this);
		// The like button shows only when the FLAG_HAS_MORE_TOPIC preference is true, and the
		// default false hides it.
		mTitleBar.mImageLike.setVisibility(PrefsUtil.getBooleanPrefs(Constants.FLAG_HAS_MORE_TOPIC, false) ? View.VISIBLE : View.GONE);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mIndicator = (TabPageIndicator) findViewById(R.id.page_indicator);
		mAdapter = new IndicatorAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setPageViewChangeListener(this);
		mIndicator.initData(getResources().getStringArray(R.array.topic_fragment_name));
		
		// A liked topic stays on page 0, TAB_REC, where the ViewPager starts.
		if (mInitLiked) {
			mTitleBar.mImageLike.setImageResource(R.drawable.ic_big_liked);
		} else {
			// 排行默认选中
			mIndicator.setChecked(TAB_RANK);
			mTitleBar.mImageLike.setImageResource(R.drawable.ic_title_like_sel);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mTitleBar.mImageLike) {
			if (mInitLiked) {
				// Unliking waits for confirmation and changes state only in the dialog's click
				// handler, while liking takes effect at once. Both paths update TopicLike, the
				// icon, MyTopicDao and both fragments.
				MAlertDialog.showAlert(mContext, "", R.string.app_cancel_unlike_topic, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TopicLike.doUnlike(mTopic.cid);
						mTitleBar.mImageLike.setImageResource(R.drawable.ic_title_like_sel);
						MyTopicDao.getInstance().delete(new MyTopic(mTopic));
						refreshTopicStatus();
						mInitLiked = false;
					}
				});
			} else {
				mInitLiked = true;
				// The liked flag is set on the Topic before it is wrapped in a MyTopic and saved.
				mTopic.liked = true;
				TopicLike.doLike(mTopic.cid);
				mTitleBar.mImageLike.setImageResource(R.drawable.ic_big_liked);
				MyTopicDao.getInstance().saveOrUpdate(new MyTopic(mTopic));
				refreshTopicStatus();
			}
		} else if(v == mFloatingWin.getMuteIv()) {
			toggleMute(mFloatingWin.getMuteIv());
		}
	}
	
	public int getSelectTab() {
		return mViewPager.getCurrentItem();
	}

	/**
	 * Any tab value other than TAB_REC or TAB_RANK falls through with no action.
	 */
	private void toggleMute(ImageView iv) {
		switch (getSelectTab()) {
		case TAB_REC:
			((TopicRecomBigModelFragment)mFragments[TAB_REC]).mListView.toggleMute(iv);
			break;
		case TAB_RANK:
			((TopicOrdersBigModelFragment)mFragments[TAB_RANK]).mListView.toggleMute(iv);
			break;
		}
	}

	/**
	 * Each slot is checked for its big-model type first and is otherwise cast to the plain
	 * fragment type. Both tabs are refreshed, whichever one is showing.
	 */
	public void refreshTopicStatus() {
		if(mFragments[TAB_REC] instanceof TopicRecomBigModelFragment) {
			((TopicRecomBigModelFragment)mFragments[TAB_REC]).refreshAdapter();
		} else {
			((TopicRecomFragment)mFragments[TAB_REC]).refreshAdapter();
		}
		if(mFragments[TAB_RANK] instanceof TopicOrdersBigModelFragment) {
			((TopicOrdersBigModelFragment)mFragments[TAB_RANK]).refreshAdapter();
		} else {
			((TopicOrdersFragment)mFragments[TAB_RANK]).refreshAdapter();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The fragments are destroyed through the adapter before the base class's onDestroy runs.
		mAdapter.destroy();
		super.onDestroy();
	}


	@Override
	public void finish() {
		// Back also ends here through super.onBackPressed, so the floating window is removed on
		// that path too.
		setResult(Activity.RESULT_OK);
		if(mFloatingWin != null) {
			mFloatingWin.remove();
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// REQUEST_FLAG_PLAY with the offline flag reloads the current tab.
			case Constants.REQUEST_FLAG_PLAY:
				// A REQUEST_FLAG_PLAY result with no data returns before the SinaAgent handler
				// runs, and every other result reaches it.
				if(data != null) {
					boolean offline = data.getBooleanExtra(Constants.EXTRA_PLAY_OFFLINE, false);
					if(offline) {
						mFragments[mViewPager.getCurrentItem()].refreshData();
					}
				} else {
					return;
				}
				break;
			default:
				break;
			}
		}
		SinaAgent.getInstance().shareSsoHandler(requestCode, resultCode, data);
	}

	/**
	 * Resumes the newly selected page and pauses its neighbours. With two tabs, selecting 0 pauses
	 * 1 and selecting 1 pauses 0.
	 */
	@Override
	public void OnPageSelected(int position) {
		mFragments[position].onFragmentResume();
		if(position - 1 >= 0)
			mFragments[position - 1].onFragmentPause();
		if(position + 1 < mFragments.length)
			mFragments[position + 1].onFragmentPause();
	}

	public class IndicatorAdapter extends FragmentPagerAdapter {

		public IndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for
			// the position, so the prebuilt fragment is used just in that case.
			return mFragments[position];
		}

		/**
		 * After the system recreates the screen the pager shows the fragments it restored, not the
		 * ones initData made, so the tabs keep the fragment the pager shows.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			mFragments[position] = (BaseFragment) super.instantiateItem(container, position);
			return mFragments[position];
		}

		@Override
		public int getCount() {
			// The count is 0 while mFragments is null, and otherwise 2.
			return mFragments == null ? 0 : mFragments.length;
		}

		/**
		 * Calls destroy on each slot. Every slot is filled by initData and is replaced by
		 * instantiateItem once the pager shows it.
		 */
		public void destroy() {
			for(BaseFragment bf : mFragments) {
				bf.destroy();
			}
		}
	}
}
