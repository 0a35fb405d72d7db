/*
 * Binds one ScanVideo row of a topic's video list: thumbnail, title, view count, duration, publish
 * time, the first topic's tag, and a download-state badge. The badge is chosen from the keep,
 * offline and deleted-offline records together with the file check. Click handlers capture the
 * bound video and its records, so a tap acts on the state read at bind time. The badge tap keeps
 * or starts an offline download, topic taps open that topic's list, and a row tap starts playback
 * at this position. Each bind ends by reporting the row through analyticsScanedWids.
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
import com.belvilor.android.vertical_szhj.ui.BaseActivity;
import com.belvilor.android.vertical_szhj.ui.PlayActivity;
import com.belvilor.android.vertical_szhj.ui.TopicVideosActivity;

import io.vov.vitamio.utils.StringUtils;

public class TopicVideoListAdapter extends VideoListAdapter<ScanVideo> {

	/**
	 * Refer tag handed to the menu popup, Keeper, Offliner, topic-click analytics and the scan
	 * report, so each action is attributed to the screen that built this adapter.
	 */
	private String mRefer;
	
	public TopicVideoListAdapter(Context context, String refer) {
		super(context);
		this.mRefer = refer;
	}

	@Override
	public void setVideoInfo(View convertView, final int index, ViewHolder mHolder) {
		// Read by index from the current list on every bind; index is final so the row-tap handler
		// plays from the same position.
		final Video video = getList().get(index);
		ImageUtil.loadVideoImg(video, mHolder.videoIv);
		mHolder.titleTv.setText(Html.fromHtml(video.title));
		mHolder.watchCountTv.setText(String.valueOf(video.watchCount));
		// duration is in seconds; multiplying by 1000L does the arithmetic in long, so a large
		// value cannot overflow int before generateTime gets it, e.g. 125 becomes 125000 ms.
		mHolder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));

		mHolder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		
		// Only the first topic is shown; with none, both the tag text and its icon are hidden.
		if (CommonUtil.isEmpty(video.getTopics())) {
			mHolder.topicTv.setVisibility(View.GONE);
			mHolder.topicImg.setVisibility(View.GONE);
		} else {
			mHolder.topicTv.setVisibility(View.VISIBLE);
			mHolder.topicImg.setVisibility(View.VISIBLE);
			Topic t = video.getTopics().get(0);
			mHolder.topicTv.setText(t.name);
			String  url = String.format(WaquAPI.TOPIC_IMG_URL, t.cid);
			ImageUtil.loadImage(url, mHolder.topicImg);
			
			boolean liked = TopicLike.topicIsLiked(t.cid);
			// A drawable id of 0 clears the right-hand heart, which a reused row may still show
			// from a liked topic.
			int loveDrawable = liked ? R.drawable.ic_like_tag : 0;
			mHolder.topicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, loveDrawable, 0);
		}

		// One lookup per record table by wid, each possibly null; their combination with the file
		// check picks the badge below.
		final KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", video.wid);
		final ZeromVideo zv = ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", video.wid);
		final OfflineVideo ov = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", video.wid);
		boolean isOfflining = false;
		// Priority when the file check passes: keep record, then offline record with its remaining
		// time, then deleted-offline record, else a downloaded label with the file size. The
		// ic_offline_keep icon set first stays for the offline and deleted-offline cases.
		if (FileHelper.downloadVideo(video.wid)) {
			mHolder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
			if (kv != null) {
				mHolder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				mHolder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
								FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			} else if (ov != null) {
				// leavingTime gets the record's updateTime and the expiry preference, which falls
				// back to 0L when unset.
				mHolder.mOfflineTv.setText(mContext.getString(R.string.video_offlined, DateHelper.leavingTime(ov.updateTime, 
						PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0L))));
			} else if (zv != null) {
				mHolder.mOfflineTv.setText(R.string.video_offlined_delete);
			} else {
				mHolder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				mHolder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded,
						FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
			}
		} else if (kv != null) {
			mHolder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
			mHolder.mOfflineTv.setText(R.string.video_keeped);
		} else {
			// No file and no keep record: downloadStatus 1 is the only case that turns on the
			// spinner; any other status shows the waiting label.
			if (ov != null) {
				if (ov.downloadStatus == 1) {
					isOfflining = true;
					mHolder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
					mHolder.mOfflineTv.setText(R.string.video_offlining);
				} else {
					mHolder.mOfflineImg.setImageResource(R.drawable.ic_offlineing);
					mHolder.mOfflineTv.setText(R.string.video_wait_offline);
				}
			} else {
				mHolder.mOfflineImg.setImageResource(R.drawable.ic_offline);
				mHolder.mOfflineTv.setText(R.string.video_offline);
			}
		}
		// The else branch clears and hides the spinner because a reused holder may still carry the
		// rotation from a row that was downloading.
		if (isOfflining) {
			Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);  
		    LinearInterpolator lin = new LinearInterpolator();  
		    operatingAnim.setInterpolator(lin);
		    mHolder.mOfflineAniImg.setVisibility(View.VISIBLE);
		    mHolder.mOfflineAniImg.setAnimation(operatingAnim);  
		} else {
			mHolder.mOfflineAniImg.setAnimation(null);  
			mHolder.mOfflineAniImg.setVisibility(View.GONE);
		}

		// The listener is replaced on each bind so the popup gets this row's video and refer, not
		// those of the row the view showed before.
		mHolder.videoMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer(mRefer);
				mItemMenuPopWindow.show();
			}
		});

		mHolder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If a file exists without a keep record, the video is kept, using the offline
				// record when there is one. Otherwise it is only offlined when neither a file nor
				// an offline record exists. In every other case the tap does nothing.
				if (FileHelper.downloadVideo(video.wid) 
						&& kv == null) {
					// Keeper is given the offline record in place of the plain video when one
					// exists.
					Keeper.keep(mContext, TopicVideoListAdapter.this, ov != null ? ov : video, mRefer, true);
				} else if(ov == null && !FileHelper.downloadVideo(video.wid)) {
					Offliner.offline(mContext, TopicVideoListAdapter.this, video, mRefer);
				}
			}
		});

		mHolder.topicTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the first topic's list and logs a litc event with wid, topic cid and
				// refer; the icon handler below does the same.
				TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + mRefer);
			}
		});
		
		mHolder.topicImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity) mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + mRefer);
			}
		});
		
		// 跳转播放
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the whole list and this index to the player, with empty strings for the
				// two trailing arguments.
				PlayActivity.invoke((BaseActivity) mContext, getList(), index, "", "");
			}
		});
		
		// Flag values by case: no records gives (2, 1), an offline record only gives (1, 2), and
		// any keep record gives (1, 1).
		analyticsScanedWids(video, mRefer, index, ov == null && kv == null ? 2 : 1, kv == null && ov != null ? 2 : 1);
	}
}
