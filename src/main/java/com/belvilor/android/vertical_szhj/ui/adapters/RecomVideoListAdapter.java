/*
 * Binds home-page recommendation cards. Each card shows the image, HTML title and duration, plus a
 * play count, hotness stars or publish time depending on sourceType. It then looks up the keep,
 * zerom and offline records by wid and combines them with the file-on-disk check to choose the
 * offline icon, text and spinner. Card and play clicks stop the list's inline playback and pass
 * the ad-filtered list and the video's computed index to MainActivity.play. The replay controls
 * defer to AutoPlayListView, so mView must be that type and mContext a MainActivity.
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

/**
 * 首页推荐列表适配器
 * 
 */
public class RecomVideoListAdapter extends VideoListBigModelAdapter<Object> {

	public RecomVideoListAdapter(Context context, String refer) {
		super(context, refer);
	}

	/**
	 * The video is passed in by the base class, and position is used here only for analytics.
	 */
	@Override
	public void setViewInfo(int position, CustomViewHolder holder, View convertView, final Video video) {
		ImageUtil.loadVideoImg(video, holder.mCtrlAttr.mVideoImage);
		holder.mCtrlAttr.mVideoDesc.setText(Html.fromHtml(video.title));
		holder.mCtrlAttr.mPlayCount.setText(String.valueOf(video.watchCount));
		holder.mCtrlAttr.mDurationTv.setText(StringUtils.generateTime(video.duration * 1000L));

		final KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", video.wid);
		// Three lookups run on every bind, but zv is read only when a file is on disk.
		ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
		final OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		// Holders are recycled, so each bind first resets stars, play count and type image to
		// their defaults before the hot branch overrides them.
		holder.mCtrlAttr.mStarsView.setVisibility(View.GONE);
		holder.mCtrlAttr.mPlayCount.setVisibility(View.VISIBLE);
		holder.mCtrlAttr.mSourceTypeTv.setVisibility(View.VISIBLE);
		// sourceType 2 swaps the play count for hotness stars, 3 adds the publish time, and any
		// other value clears the type image with resource 0.
		if(video.sourceType == 2) {//最热
			holder.mCtrlAttr.mPubTimeTv.setVisibility(View.GONE);
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(R.drawable.bg_video_hot);
			holder.mCtrlAttr.mStarsView.setVisibility(View.VISIBLE);
			holder.mCtrlAttr.mPlayCount.setVisibility(View.GONE);
			holder.mCtrlAttr.mStarsView.setStars(video.hotness);
		} else if(video.sourceType == 3) {//最新
			holder.mCtrlAttr.mPubTimeTv.setVisibility(View.VISIBLE);
			holder.mCtrlAttr.mPubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(R.drawable.bg_video_new);
		} else {
			holder.mCtrlAttr.mPubTimeTv.setVisibility(View.GONE);
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(0);
		}		

		boolean animationVisible = false;
		// With a file on disk the checks run in order: keep record (keepDownload 0 shows kept,
		// otherwise the size), then the offline record with time left, then the zerom record, and
		// otherwise a plain downloaded-with-size label.
		if(FileHelper.downloadVideo(video.wid)){
			holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
			if(kv != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				if(kv.keepDownload == 0){
					holder.mOfflineTv.setText(R.string.video_keeped);
				}else{
					holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded, FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
				}
				animationVisible = false;
			}else if(ov != null){
				holder.mOfflineTv.setText(mContext.getString(R.string.video_offlined, 
						DateHelper.leavingTime(ov.updateTime, PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0L))));
			}else if(zv != null){
				holder.mOfflineTv.setText(R.string.video_offlined_delete);
			}else{
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded, 
						FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			}
		}else{
			if(kv != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				holder.mOfflineTv.setText(R.string.video_keeped);
			}else if(ov != null){
				// Only status 1 spins. Every other status shows waiting, so paused and failed
				// downloads are not told apart here.
				if(ov.downloadStatus == 1){
					animationVisible = true;
					holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
					holder.mOfflineTv.setText(R.string.video_offlining);
				}else{
					holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
					holder.mOfflineTv.setText(R.string.video_wait_offline);
					animationVisible = false;
				}
			}else{
				holder.mOfflineImg.setImageResource(R.drawable.ic_offline);
				holder.mOfflineTv.setText(R.string.video_offline);
				animationVisible = false;
			}
		}

		// Clearing the animation in the other branch stops a recycled view from keeping the
		// previous row's spinner.
		if(animationVisible){
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);
			LinearInterpolator lin = new LinearInterpolator();
			animation.setInterpolator(lin);
			holder.mOfflineAniImg.setVisibility(View.VISIBLE);
			holder.mOfflineAniImg.setAnimation(animation);
		}else{
			holder.mOfflineAniImg.setAnimation(null);
			holder.mOfflineAniImg.setVisibility(View.GONE);
		}

		// Only the first topic is shown, and the liked tag is drawn to the right of its name.
		if(CommonUtil.isEmpty(video.getTopics())){
			holder.mTopicTv.setVisibility(View.GONE);
			holder.mTopicImg.setVisibility(View.GONE);
		}else{
			holder.mTopicTv.setVisibility(View.VISIBLE);
			holder.mTopicImg.setVisibility(View.VISIBLE);
			Topic topic = video.getTopics().get(0);
			holder.mTopicTv.setText(topic.name);
			boolean isLiked = TopicLike.topicIsLiked(topic.cid);
			ImageUtil.loadImage(String.format(WaquAPI.TOPIC_IMG_URL, topic.cid), holder.mTopicImg);
			holder.mTopicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like_tag : 0, 0);
		}

		// The card and the play button behave the same way. Inline playback stops before launch,
		// and the index is taken within the ad-filtered list that play receives.
		holder.mCtrlAttr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).stopPlayVideo();
				List<Video> filterAdVideos = getFilterAdVideos();
				((AutoPlayListView)mView).analyticsPlayStatus(video.wid);
				((MainActivity) mContext).play(filterAdVideos, getVideoIndex(filterAdVideos, video), mRefer, "");
			}
		});

		holder.mCtrlAttr.mVideoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).stopPlayVideo();
				List<Video> filterAdVideos = getFilterAdVideos();
				((AutoPlayListView)mView).analyticsPlayStatus(video.wid);
				((MainActivity) mContext).play(filterAdVideos, getVideoIndex(filterAdVideos, video), mRefer, "");
			}
		});

		// Replay and click-play act on the list's current video rather than on this row's captured
		// video.
		holder.mCtrlAttr.mVideoReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				((AutoPlayListView)mView).replayCurrentVideo();
			}
		});
		holder.mCtrlAttr.mVideoClickPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				((AutoPlayListView)mView).clickPlayCurrentVideo();
			}
		});

		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A file on disk without a keep record is kept, passing the offline record when
				// there is one. With no file and no offline record the video is queued offline. In
				// every other state the click does nothing.
				if(FileHelper.downloadVideo(video.wid) && kv == null){
					Keeper.keep(mContext, RecomVideoListAdapter.this, ov != null ? ov : video, mRefer, true);
				}else if(ov == null && !FileHelper.downloadVideo(video.wid)){
					Offliner.offline(mContext, RecomVideoListAdapter.this, video, mRefer);
				}
			}
		});

		holder.mActionImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer(mRefer);
				mItemMenuPopWindow.show();
			}
		});

		// Both topic views are hidden when topics is empty, so get(0) always has an element when
		// they are clicked.
		holder.mTopicTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + mRefer);
			}
		});

		holder.mTopicImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + mRefer);
			}
		});

		// The fourth argument is 1 when a keep or offline record exists and 2 otherwise. The fifth
		// is 2 only for an offline record without a keep record, and the last is always 0.
		analyticsScanedWids(video, mRefer, position, kv != null || ov != null ? 1 : 2,
				kv == null && ov != null ? 2 : 1, 0);
	}
}
