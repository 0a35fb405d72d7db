/*
 * Binds a large-format row of a topic's video list inside an AutoPlayListView hosted by
 * TopicVideosActivity: cover, title, counts, duration, publish time, a badge layout chosen by
 * refer and sourceType, the download-state badge and the first topic's tag. The download badge
 * follows the keep, offline and deleted-offline priority, and a keep record with keepDownload 0
 * shows the kept label even when a file is present. Taps on the control area or its play button
 * stop the list's auto-play, log play status and hand playback to the activity, while replay and
 * continue-play go back to the list view. Each bind ends with a scan report through
 * analyticsScanedWids.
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
import com.belvilor.android.framework.store.model.ScanVideo;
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
import com.belvilor.android.vertical_szhj.ui.TopicVideosActivity;
import com.belvilor.android.vertical_szhj.ui.extendviews.AutoPlayListView;

import io.vov.vitamio.utils.StringUtils;

public class TopicVideoListBigModelAdapter extends VideoListBigModelAdapter<ScanVideo> {

	public TopicVideoListBigModelAdapter(Context context, String refer) {
		super(context, refer);
	}

	/**
	 * 设置视频信息
	 * @param index
	 * @param holder
	 * @param mTrackView
	 * @param video
	 */
	@Override
	public void setViewInfo(final int index, CustomViewHolder holder, View mTrackView, final Video video) {
		
		// video arrives as a parameter; index is used only by the play handlers to start from this
		// row in mList.
		ImageUtil.loadVideoImg(video, holder.mCtrlAttr.mVideoImage);
		
		holder.mCtrlAttr.mVideoDesc.setText(Html.fromHtml(video.title));
		holder.mCtrlAttr.mPlayCount.setText(String.valueOf(video.watchCount));
		// duration is in seconds; 1000L keeps the product in long, e.g. 125 becomes 125000 ms for
		// generateTime.
		holder.mCtrlAttr.mDurationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.mCtrlAttr.mPubTimeTv.setText(DateHelper.transTimeToString(video.createTime));

		// One lookup per record table by wid, each possibly null; handlers below capture these
		// bind-time values.
		final KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", video.wid);
		final ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
		final OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);

		// mRefer must be non-null since equals is called on it. The pto refer shows publish time
		// and play count with no badge; any other refer first resets every field to a default,
		// because rows are reused, then sourceType adjusts it.
		if (mRefer.equals("pto")) {
			holder.mCtrlAttr.mStarsView.setVisibility(View.GONE);
			holder.mCtrlAttr.mPubTimeTv.setVisibility(View.VISIBLE);
			holder.mCtrlAttr.mPlayCount.setVisibility(View.VISIBLE);
			holder.mCtrlAttr.mSourceTypeTv.setVisibility(View.GONE);
		} else {
			holder.mCtrlAttr.mPubTimeTv.setVisibility(View.GONE);
			holder.mCtrlAttr.mStarsView.setVisibility(View.GONE);
			holder.mCtrlAttr.mPlayCount.setVisibility(View.VISIBLE);
			holder.mCtrlAttr.mSourceTypeTv.setVisibility(View.VISIBLE);
			// Example: sourceType 2 shows the hot badge and hotness stars in place of the play
			// count; 3 adds the publish time and the new badge; any other value hides badge and
			// play count.
			if (video.sourceType == 2) {
				holder.mCtrlAttr.mSourceTypeTv.setImageResource(R.drawable.bg_video_hot);
				holder.mCtrlAttr.mStarsView.setVisibility(View.VISIBLE);
				holder.mCtrlAttr.mStarsView.setStars(video.hotness);
				holder.mCtrlAttr.mPlayCount.setVisibility(View.GONE);
			} else if (video.sourceType == 3) {
				holder.mCtrlAttr.mPubTimeTv.setVisibility(View.VISIBLE);
				holder.mCtrlAttr.mSourceTypeTv.setImageResource(R.drawable.bg_video_new);
			} else {
				// Resource id 0 clears a badge left from an earlier bind.
				holder.mCtrlAttr.mSourceTypeTv.setImageResource(0);
				holder.mCtrlAttr.mPlayCount.setVisibility(View.GONE);
				holder.mCtrlAttr.mSourceTypeTv.setVisibility(View.GONE);
			}
		}
		
		boolean isOfflining = false;
		// Same priority as the small list: keep record, offline record, deleted-offline record,
		// then a plain downloaded label; ic_offline_keep stays for the middle two.
		if (FileHelper.downloadVideo(video.wid)) {
			holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
			if (kv != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				// keepDownload 0 shows only the kept label; any other value shows the downloaded
				// file size.
				if (kv.keepDownload == 0) {
					holder.mOfflineTv.setText(R.string.video_keeped);
				} else {
					holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
							FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
				}
			} else if (ov != null) {
				holder.mOfflineTv.setText(mContext.getString(R.string.video_offlined, DateHelper.leavingTime(ov.updateTime, 
						PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0L))));
			} else if (zv != null) {
				holder.mOfflineTv.setText(R.string.video_offlined_delete);
			} else {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
						FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			}
		} else if (kv != null) {
			holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
			holder.mOfflineTv.setText(R.string.video_keeped);
		} else {
			if (ov != null) {
				// downloadStatus 1 is the only case that starts the spinner; other statuses show
				// the waiting label.
				if (ov.downloadStatus == 1) {
					isOfflining = true;
					holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
					holder.mOfflineTv.setText(R.string.video_offlining);
				} else {
					holder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
					holder.mOfflineTv.setText(R.string.video_wait_offline);
				}
			} else {
				holder.mOfflineImg.setImageResource(R.drawable.ic_offline);
				holder.mOfflineTv.setText(R.string.video_offline);
			}
		}
		// The else branch clears the rotation and hides the spinner so a reused holder does not
		// keep one from another row.
		if (isOfflining) {
			Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);  
		    LinearInterpolator lin = new LinearInterpolator();  
		    operatingAnim.setInterpolator(lin);
		    holder.mOfflineAniImg.setVisibility(View.VISIBLE);
		    holder.mOfflineAniImg.setAnimation(operatingAnim);  
		} else {
			holder.mOfflineAniImg.setAnimation(null);  
			holder.mOfflineAniImg.setVisibility(View.GONE);
		}
		
		// Only the first topic is shown; with none, tag text and icon are hidden.
		if (CommonUtil.isEmpty(video.getTopics())) {
			holder.mTopicTv.setVisibility(View.GONE);
			holder.mTopicImg.setVisibility(View.GONE);
		} else {
			holder.mTopicTv.setVisibility(View.VISIBLE);
			holder.mTopicImg.setVisibility(View.VISIBLE);
			Topic t = video.getTopics().get(0);
			holder.mTopicTv.setText(t.name);
			String  url = String.format(WaquAPI.TOPIC_IMG_URL, t.cid);
			ImageUtil.loadImage(url, holder.mTopicImg);

			boolean liked = TopicLike.topicIsLiked(t.cid);
			// A drawable id of 0 removes a heart left by a previous liked topic.
			int loveDrawable = liked ? R.drawable.ic_like_tag : 0;
			holder.mTopicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, loveDrawable, 0);
		}

		//手动点击控制条区域播放
		holder.mCtrlAttr.setOnClickListener(new View.OnClickListener() {

			// Auto-play is stopped and its status logged for this wid before the activity plays
			// mList from index. mView must be an AutoPlayListView and mContext a
			// TopicVideosActivity, or the casts throw ClassCastException.
			@Override
			public void onClick(View v) {
				((AutoPlayListView) mView).stopPlayVideo();
				((AutoPlayListView) mView).analyticsPlayStatus(video.wid);
				((TopicVideosActivity) mContext).play(mList, index, mRefer, "");
			}
		});

		//手动点击控制条播放按钮区域播放
		holder.mCtrlAttr.mVideoPlay.setOnClickListener(new View.OnClickListener() {

			// Same sequence as the whole control area, for the play button alone.
			@Override
			public void onClick(View v) {
				((AutoPlayListView) mView).stopPlayVideo();
				((AutoPlayListView) mView).analyticsPlayStatus(video.wid);
				((TopicVideosActivity) mContext).play(mList, index, mRefer, "");
			}
		});
		
		// 重播
		holder.mCtrlAttr.mVideoReplay.setOnClickListener(new View.OnClickListener() {

			// Replay and continue act on the list view's current video, not on this row's index.
			@Override
			public void onClick(View v) {
				((AutoPlayListView) mView).replayCurrentVideo();
			}
		});
		
		//点击控制条区域继续播放
		holder.mCtrlAttr.mVideoClickPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((AutoPlayListView) mView).clickPlayCurrentVideo();
			}
		});

		// 离线
		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			
			// kv and ov are the records read at bind time; only the file check is repeated at tap
			// time, so a record written afterwards is not seen until the row is bound again.
			@Override
			public void onClick(View v) {
				// A file without a keep record leads to keeping, of the offline record when there
				// is one. No file and no offline record start an offline download. Otherwise the
				// tap is ignored.
				if (FileHelper.downloadVideo(video.wid) 
						&& kv == null) {
					// Keeper is given the offline record in place of the plain video when one
					// exists.
					Keeper.keep(mContext, TopicVideoListBigModelAdapter.this, ov != null ? ov : video, mRefer, true);
				} else if(ov == null && !FileHelper.downloadVideo(video.wid)) {
					Offliner.offline(mContext, TopicVideoListBigModelAdapter.this, video, mRefer);
				}
			}
		});
		
		holder.mActionImg.setOnClickListener(new View.OnClickListener() {

			// Unlike the other handlers, the menu takes its refer from the activity's getRefer,
			// not from mRefer.
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer(((TopicVideosActivity) mContext).getRefer());
				mItemMenuPopWindow.show();
			}
		});

		holder.mTopicTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the first topic's list and logs a litc event with wid, topic cid and
				// refer; the icon handler repeats this.
				TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + mRefer);
			}
		});
		
		holder.mTopicImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + mRefer);
			}
		});
		
		// Flags are (2, 1) with no records, (1, 2) with only an offline record, and (1, 1) with
		// any keep record; the trailing argument is always 0 here.
		analyticsScanedWids(video, mRefer, index, ov == null && kv == null ? 2 : 1, kv == null && ov != null ? 2 : 1, 0);
	}
}
