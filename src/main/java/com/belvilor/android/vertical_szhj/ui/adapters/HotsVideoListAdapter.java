/*
 * Binds one video row: the title, play count, duration, publish time and first topic, plus an
 * offline badge. The badge is chosen from two sources: whether a downloaded file exists, and which
 * kept, offline and ZeromVideo records match the video's wid. Click listeners send the user to
 * playback through the list view and MainActivity, to keep or offline actions, to the shared item
 * menu, or to the topic's video list. The listeners cast mView to AutoPlayListView and mContext to
 * MainActivity or Activity, so the adapter must be attached to such a view and context. Each bind
 * ends by reporting the row through analyticsScanedWids.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.DateHelper;
import com.belvilor.android.vertical_szhj.components.Keeper;
import com.belvilor.android.vertical_szhj.components.Offliner;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.ui.MainActivity;
import com.belvilor.android.vertical_szhj.ui.TopicVideosActivity;
import com.belvilor.android.vertical_szhj.ui.extendviews.AutoPlayListView;

import io.vov.vitamio.utils.StringUtils;

import java.util.List;

public class HotsVideoListAdapter extends VideoListBigModelAdapter<Object> {

	public HotsVideoListAdapter(Context context, String refer){
		super(context, refer);
	}

	@Override
	public void setViewInfo(int position, CustomViewHolder mHolder, View convertView, final Video video) {
		ImageUtil.loadVideoImg(video, mHolder.mCtrlAttr.mVideoImage);
		mHolder.mCtrlAttr.mVideoDesc.setText(Html.fromHtml(video.title));
		mHolder.mCtrlAttr.mPlayCount.setText(String.valueOf(video.watchCount));
		mHolder.mCtrlAttr.mPlayCount.setVisibility(View.VISIBLE);
		// generateTime is given the duration scaled by 1000L, so 90 becomes 90000. The long
		// literal makes the multiplication happen in long arithmetic.
		mHolder.mCtrlAttr.mDurationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		mHolder.mCtrlAttr.mPubTimeTv.setVisibility(View.VISIBLE);
		mHolder.mCtrlAttr.mPubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		mHolder.mCtrlAttr.mStarsView.setVisibility(View.GONE);
		
		// These are three independent lookups by wid, and any of them may be null. kv and ov are
		// captured as finals, so the click listeners act on the state at bind time, not at click
		// time.
		final KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", video.wid);
		ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
		final OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		
		// The spinner shows only when there is no file and no kv record, and ov exists with
		// downloadStatus 1.
		boolean hasAni = false;
		// A video file on disk outranks the stored records. Among the records, kv wins over ov,
		// and ov wins over zv. Only the ov and zv branches keep the image set here.
		if(FileHelper.downloadVideo(video.wid)){
			mHolder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
			if(kv != null){
				mHolder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				mHolder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded, FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			}else if(ov != null){
				// The remaining offline time is computed from ov.updateTime and the stored expiry
				// preference, which reads as 0 when unset.
				mHolder.mOfflineTv.setText(mContext.getString(R.string.video_offlined, DateHelper.leavingTime(ov.updateTime, PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0L))));
			}else if(zv != null){
				mHolder.mOfflineTv.setText(R.string.video_offlined_delete);
			}else{
				mHolder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				mHolder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded, FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			}
		}else if(kv != null){
			mHolder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
			mHolder.mOfflineTv.setText(R.string.video_keeped);
		}else if(ov != null){
			if(ov.downloadStatus == 1){
				hasAni = true;
				mHolder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
				mHolder.mOfflineTv.setText(R.string.video_offlining);
			}else{
				hasAni = false;
				mHolder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
				mHolder.mOfflineTv.setText(R.string.video_wait_offline);
			}
		}else{
			mHolder.mOfflineImg.setImageResource(R.drawable.ic_offline);
			mHolder.mOfflineTv.setText(R.string.video_offline);
		}
		// The else branch clears the animation and hides the view, so a spinner set by an earlier
		// bind of the same holder does not carry over.
		if(hasAni){
			Animation animation= AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);
			LinearInterpolator lin = new LinearInterpolator();
			animation.setInterpolator(lin);
			mHolder.mOfflineAniImg.setVisibility(View.VISIBLE);
			mHolder.mOfflineAniImg.setAnimation(animation);
		}else{
			mHolder.mOfflineAniImg.setAnimation(null);
			mHolder.mOfflineAniImg.setVisibility(View.GONE);
		}
		
		// Only the first topic is shown. Its image URL is made by formatting TOPIC_IMG_URL with
		// topic.cid.
		if(CommonUtil.isEmpty(video.getTopics())){
			mHolder.mTopicTv.setVisibility(View.GONE);
			mHolder.mTopicImg.setVisibility(View.GONE);
		}else{
			mHolder.mTopicTv.setVisibility(View.VISIBLE);
			mHolder.mTopicImg.setVisibility(View.VISIBLE);
			Topic topic = video.getTopics().get(0);
			mHolder.mTopicTv.setText(topic.name);
			ImageUtil.loadImage(String.format(WaquAPI.TOPIC_IMG_URL, topic.cid), mHolder.mTopicImg);
			boolean topicIsLiked = TopicLike.topicIsLiked(topic.cid);
			// Passing 0 as the right drawable removes a like tag left by an earlier bind when the
			// topic is not liked.
			mHolder.mTopicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, topicIsLiked ? R.drawable.ic_like_tag : 0, 0);
		}
		
		// Stops autoplay and drops ad entries from the list. It then logs the play and hands
		// MainActivity.play the filtered list with this video's index in that list, so the index
		// matches the list being played.
		mHolder.mCtrlAttr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).stopPlayVideo();
				List<Video> videos = getFilterAdVideos();
				((AutoPlayListView)mView).analyticsPlayStatus(video.wid);
				((MainActivity)mContext).play(videos, getVideoIndex(videos,
						video), mRefer, "");
			}
		});

		// Runs the same steps as the row click.
		mHolder.mCtrlAttr.mVideoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).stopPlayVideo();
				List<Video> videos = getFilterAdVideos();
				((AutoPlayListView)mView).analyticsPlayStatus(video.wid);
				((MainActivity)mContext).play(videos, getVideoIndex(videos,
						video), mRefer, "");
			}
		});

		// Replay and click-play act on whatever video the list view holds as current, not on this
		// row's video.
		mHolder.mCtrlAttr.mVideoReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).replayCurrentVideo();
			}
		});
		
		mHolder.mCtrlAttr.mVideoClickPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).clickPlayCurrentVideo();
			}
		});

		mHolder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A file without a kv record is kept, passing ov when one exists. With no file and
				// no ov, the video is offlined. Every other combination, a kept file among them,
				// makes this click do nothing.
				if(FileHelper.downloadVideo(video.wid) && kv == null){
					Keeper.keep(mContext, HotsVideoListAdapter.this, ov != null ? ov : video, mRefer, true);
				}else if(ov == null && !FileHelper.downloadVideo(video.wid)){
					Offliner.offline(mContext, HotsVideoListAdapter.this, video, mRefer);
				}
			}
		});

		// The one shared popup gets this row's video and refer each time, just before it is shown.
		mHolder.mActionImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer(mRefer);
				mItemMenuPopWindow.show();
			}
		});
		
		// The topic is read again at click time. These views are visible only when the bind found
		// topics.
		mHolder.mTopicTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + mRefer);
			}
		});
		
		mHolder.mTopicImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + mRefer);
			}
		});
		// The fourth argument is 2 when neither ov nor kv exists, and 1 otherwise. The fifth is 2
		// when ov exists without kv, and 1 otherwise. So: ov only gives (1, 2), kv only gives (1,
		// 1), and neither gives (2, 1).
		analyticsScanedWids(video, mRefer, position, ov == null && kv == null ? 2 : 1, 
				kv == null && ov != null ? 2 : 1, 0);
	}
	

}
