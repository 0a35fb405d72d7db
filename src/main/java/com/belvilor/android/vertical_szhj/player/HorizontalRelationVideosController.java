/*
 * Drives the landscape overlay of related videos on the player screen. show rebuilds the adapter
 * only when a different Video object arrives, keeps at most 40 items, shows the topic view when
 * there is one, and moves the play/pause button above the strip when the list has items. hide
 * hides the overlay parts and puts the button back in the center. An item click stops current
 * playback, hands the list and position to PlayActivity, then hides the overlay. All three paths
 * cast the activity to PlayActivity; show checks this first, while onItemClick catches the
 * failure.
 */
package com.belvilor.android.vertical_szhj.player;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.PlayActivity;
import com.belvilor.android.vertical_szhj.ui.extendviews.HorizontalPlayTopicView;
import com.belvilor.android.vertical_szhj.ui.extendviews.LinearListView;

import java.util.List;

public class HorizontalRelationVideosController implements LinearListView.OnItemClickListener {
	
	private View mContainerView;
	private HorizontalScrollView mRelationHSV;
	private HorizontalPlayTopicView mTopicView;
	private LinearListView mRelationVideosLv;
	private HorizontalRelationVideosAdapter mAdapter;
	private Activity mActivity;
	
	/**
	 * The given view must contain every id looked up here and in show and hide, or later calls
	 * fail on null.
	 */
	public HorizontalRelationVideosController(Activity activity, View view) {
		mActivity = activity;
		mContainerView = view;
		mTopicView = (HorizontalPlayTopicView) view.findViewById(R.id.play_topic_view);
		mRelationVideosLv = (LinearListView) view.findViewById(R.id.ll_relation_videos);
		mRelationHSV = (HorizontalScrollView) view.findViewById(R.id.hsv_relation_videos);
		mRelationVideosLv.setSpacing(
				(int) activity.getResources().getDimension(R.dimen.global_padding));
		mRelationVideosLv.setOnItemClickListener(this);
	}

	/**
	 * The last video shown, compared by reference to decide whether the list must be rebuilt.
	 */
	private Video mCurVideo;
	
	public void show(Video video) {
		if (mActivity instanceof PlayActivity) {
			// 视频变化时重新加载横屏相关列表
			if (mCurVideo == null || mCurVideo != video) {
				mCurVideo = video;
				mAdapter = new HorizontalRelationVideosAdapter(mActivity);
				List<Video> videos = ((PlayActivity) mActivity).getRelationVideos();
				// A null or empty list gives the adapter null; otherwise a subList view of the
				// first items is used, e.g. 55 videos give positions 0 to 39 and 12 give all 12.
				mAdapter.setList(CommonUtil.isEmpty(videos) ? null : 
					videos.subList(0, videos.size() > 40 ? 40 : videos.size()));
				mRelationVideosLv.setAdapter(mAdapter);
				// The page start is logged only on reload; the matching onPageEnd is sent from
				// onItemClick.
				Analytics.getInstance().onPageStart("pplayb");
			}
			mRelationHSV.setVisibility(View.VISIBLE);
			// A missing topic leaves the topic view as it was; hide is what sets it to GONE.
			if (((PlayActivity) mActivity).getCurTopic() != null) {
				mTopicView.setVisibility(View.VISIBLE);
				mTopicView.setTopic(((PlayActivity) mActivity).getCurTopic());
			}
			mContainerView.findViewById(R.id.tv_video_lock).setVisibility(View.GONE);
			mContainerView.findViewById(R.id.rl_fragment_actionbar).setVisibility(View.VISIBLE);
			mContainerView.findViewById(R.id.iv_bg_horizontal_right_relation_videos).setVisibility(View.VISIBLE);
			// The button is removed and added back because a new set of layout rules must be
			// applied; an empty list leaves it where it was.
			if (mAdapter.getCount() != 0) {
				View view = mContainerView.findViewById(R.id.mediacontroller_play_pause);
				RelativeLayout mc = (RelativeLayout) mContainerView.findViewById(R.id.rl_mediacontraner_conttainer);
				mc.removeView(view);
			    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			    params.addRule(RelativeLayout.ABOVE, R.id.hsv_relation_videos);
			    mc.addView(view, params);
			}
		}
	}
	
	/**
	 * hide does not check the activity type and always re-centers the play/pause button.
	 */
	public void hide() {
		mTopicView.setVisibility(View.GONE);
		mRelationHSV.setVisibility(View.GONE);
		mContainerView.findViewById(R.id.tv_video_lock).setVisibility(View.GONE);
		mContainerView.findViewById(R.id.rl_fragment_actionbar).setVisibility(View.GONE);
		mContainerView.findViewById(R.id.iv_bg_horizontal_right_relation_videos).setVisibility(View.GONE);
		View view = mContainerView.findViewById(R.id.mediacontroller_play_pause);
		RelativeLayout mc = (RelativeLayout) mContainerView.findViewById(R.id.rl_mediacontraner_conttainer);
		mc.removeView(view);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    mc.addView(view, params);
	}

	@Override
	public void onItemClick(View parentView, View itemView, int position) {
		try {
			((PlayActivity) mActivity).mPlayer.getPlayer().stopPlayVideo(false);
			if (mAdapter != null && mAdapter.getCount() != 0) {
				// 当前专辑为空时传入空字符串
				String cid = ((PlayActivity) mActivity).getCurTopic() == null 
						? "" : ((PlayActivity) mActivity).getCurTopic().cid;	
				((PlayActivity) mActivity).playRelationVideo(
						mAdapter.getList(), position, ((PlayActivity) mActivity).getRefer(), cid);
				// The overlay is hidden only after the new video has been handed to PlayActivity;
				// any exception on this path is logged instead of thrown.
				hide();
				Analytics.getInstance().onPageEnd("pplayb");
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

}
