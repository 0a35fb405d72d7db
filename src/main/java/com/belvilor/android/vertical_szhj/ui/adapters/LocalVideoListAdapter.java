/*
 * Binds one row of the local video list. The first time a video is shown, it is marked as seen in
 * its store. The row is then filled with the thumbnail, title, counts, duration, source badge,
 * offline status and first topic. Click handlers are wired to pass playback, keeping and topic
 * navigation on to MainActivity, AutoPlayListView, Keeper and TopicVideosActivity. The code casts
 * mContext to MainActivity and mView to AutoPlayListView, so the adapter only works inside that
 * host. Each bind also reports the video through analyticsScanedWids.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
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
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.ui.MainActivity;
import com.belvilor.android.vertical_szhj.ui.TopicVideosActivity;
import com.belvilor.android.vertical_szhj.ui.extendviews.AutoPlayListView;

import io.vov.vitamio.utils.StringUtils;

/**
 * 本地视频列表适配器
 */
public class LocalVideoListAdapter extends VideoListBigModelAdapter<Video> {

	public LocalVideoListAdapter(Context context, String refer) {
		super(context, refer);
	}

	@Override
	public void setViewInfo(final int index, final CustomViewHolder holder, View view, final Video video) {
		// Every video in this list is cast to DownloadableVideo, so any other Video subtype throws
		// ClassCastException here.
		final DownloadableVideo downloadableVideo = (DownloadableVideo)video;
		//更新提示
		if(index > 0 && ((MainActivity)mContext).mZeromVideoCount > 0 && downloadableVideo instanceof ZeromVideo) {
			((MainActivity)mContext).clearLocalTip();
		}
		// A scaned value of 0 marks a video not yet shown. It is set to 1, and only ZeromVideo and
		// OfflineVideo rows write it back to their stores, so each of those is written once.
		if(downloadableVideo.scaned == 0) {
			downloadableVideo.scaned = 1;
			if(downloadableVideo instanceof ZeromVideo) {
				ZeromVideoDao.getInstance().update((ZeromVideo)downloadableVideo);
			}
			if(downloadableVideo instanceof OfflineVideo) {
				OfflineVideoDao.getInstance().update((OfflineVideo)downloadableVideo);
			}
		}
		ImageUtil.loadVideoImg(video, holder.mCtrlAttr.mVideoImage);

		holder.mCtrlAttr.mVideoDesc.setText(Html.fromHtml(video.title));

		holder.mCtrlAttr.mPlayCount.setText(String.valueOf(video.watchCount));

		// Duration is held in seconds and passed on in milliseconds, for example 90 becomes 90000.
		holder.mCtrlAttr.mDurationTv.setText(StringUtils.generateTime(video.duration * 1000L));

		// The keep record is looked up by wid; null means the video is not kept. The status text,
		// the offline icon click and the keep analytics code all depend on this lookup.
		final KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", video.wid);
		// Badge rules: sourceType 2 shows the hot badge with no time, 3 shows the new badge plus
		// the creation time, and any other value clears the image with resource 0.
		holder.mCtrlAttr.mSourceTypeTv.setVisibility(View.VISIBLE);
		//hot
		if(video.sourceType == 2) {
			holder.mCtrlAttr.mPubTimeTv.setVisibility(View.GONE);
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(R.drawable.bg_video_hot);
		} else if(video.sourceType == 3) {
			holder.mCtrlAttr.mPubTimeTv.setVisibility(View.VISIBLE);
			holder.mCtrlAttr.mPubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(R.drawable.bg_video_new);
		} else{
			holder.mCtrlAttr.mPubTimeTv.setVisibility(View.GONE);
			holder.mCtrlAttr.mSourceTypeTv.setImageResource(0);
		}
		
		//离线图标
		holder.mOfflineAniImg.setVisibility(View.GONE);
		// If the video file is present, the label depends on the keep record and then on the video
		// type. Otherwise the row shows the waiting-to-offline icon and text.
		if (FileHelper.downloadVideo(video.wid)) {
			holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
			if (kv != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				// For a kept video, a keepDownload of 0 shows the kept text; any other value shows
				// the downloaded file size.
				if (kv.keepDownload == 0) {
					holder.mOfflineTv.setText(R.string.video_keeped);
				} else {
					holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
							FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
				}
			} else {
				if (video instanceof OfflineVideo) {
					// Offline videos show the time left, worked out from updateTime and the stored
					// expiry setting, which defaults to 0.
					holder.mOfflineTv.setText(mContext.getString(R.string.video_offlined, 
							DateHelper.leavingTime(video.updateTime, PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0L))));
				} else if(video instanceof ZeromVideo) {
					holder.mOfflineTv.setText(R.string.video_offlined_delete);
				} else {
					// Any other downloaded video replaces the keep icon set above with the
					// downloaded icon.
					holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
					holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
							FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
				}
			}
		} else {
			holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
			holder.mOfflineTv.setText(R.string.video_wait_offline);
		}

		// Only the first topic is shown, and a liked topic gets a tag drawable on the right of its
		// name.
		if (CommonUtil.isEmpty(video.getTopics())) {
			holder.mTopicTv.setVisibility(View.GONE);
			holder.mTopicImg.setVisibility(View.GONE);
		} else {
			holder.mTopicTv.setVisibility(View.VISIBLE);
			holder.mTopicImg.setVisibility(View.VISIBLE);
			Topic topic = video.getTopics().get(0);
			holder.mTopicTv.setText(topic.name);
			ImageUtil.loadImage(String.format(WaquAPI.TOPIC_IMG_URL, topic.cid), holder.mTopicImg);
			boolean isLiked = TopicLike.topicIsLiked(topic.cid);
			holder.mTopicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like_tag : 0, 0);
		}
		
		//播放视频
		holder.mCtrlAttr.mVideoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).stopPlayVideo();
				((AutoPlayListView)mView).analyticsPlayStatus(video.wid);
				((MainActivity)mContext).play(mList, index, mRefer, "");
			}
		});
		holder.mCtrlAttr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).stopPlayVideo();
				((AutoPlayListView)mView).analyticsPlayStatus(video.wid);
				((MainActivity)mContext).play(mList, index, mRefer, "");
			}
		});
		//重播
		holder.mCtrlAttr.mVideoReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AutoPlayListView)mView).replayCurrentVideo();
			}
		});
		//点击播放
		holder.mCtrlAttr.mVideoClickPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((AutoPlayListView)mView).clickPlayCurrentVideo();
			}
		});

		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (FileHelper.downloadVideo(video.wid)) {
					// Keeping is offered only when the file exists and there was no keep record
					// when the row was bound, since kv is captured then.
					if(kv == null) {
						Keeper.keep(mContext, LocalVideoListAdapter.this, video, mRefer, false);
						((MainActivity) mContext).refreshRecomData();
					}
				}
			}
		});
		//更多
		holder.mActionImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer(mRefer);
				mItemMenuPopWindow.show();
			}
		});
		//来自话题
		holder.mTopicTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Topic clicks read the first topic again at click time and log its cid with the
				// video's wid and refer.
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid,
						"refer:" + mRefer);
			}
		});
		holder.mTopicImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid,
						"refer:" + mRefer);
			}
		});

		// Analytics codes: keep is 1 when kept and 2 otherwise. fromLocal is 1 for ZeromVideo
		// and 2 otherwise.
		int keep = kv == null ? 2:1;
		int fromLocal = video instanceof ZeromVideo ? 1:2;
		// Runs on every bind, passing this row's index together with the two codes above.
		analyticsScanedWids(video, mRefer, index, 1, keep, fromLocal);
	}
}
