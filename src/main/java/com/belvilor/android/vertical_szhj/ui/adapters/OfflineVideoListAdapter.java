/*
 * Binds each row of the offline list. It re-reads the stored offline record by wid, checks whether
 * a file is on disk and whether a keep record exists, and picks the icon, status text and spinner
 * from those. One DownloadHandler, registered with the downloader singleton when the adapter is
 * built, follows the last row bound in status 1 and rewrites that row's text from progress
 * messages. Clicking the offline icon either keeps a finished file or moves the status between 1,
 * 2, 4 and 0, saving it around the DownloadHelper call, and then rebinds every row. mContext must
 * be an OfflineActivity, because refer is read through a cast.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.KeepVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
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
import com.belvilor.android.vertical_szhj.ui.OfflineActivity;
import com.belvilor.android.vertical_szhj.ui.TopicVideosActivity;

import io.vov.vitamio.utils.StringUtils;

public class OfflineVideoListAdapter extends VideoListAdapter<OfflineVideo> {

	/**
	 * One handler serves all rows but tracks a single row, so binding another status-1 row
	 * replaces the one it follows.
	 */
	private DownloadHandler mDownloadHandler = new DownloadHandler();

	public OfflineVideoListAdapter(Context context) {
		super(context);
		// A no-arg Handler attaches to the Looper of the thread that builds it, so the adapter
		// must be built on the UI thread for handleMessage to touch views.
		VideoDownloader.getInstance().setHandler(mDownloadHandler);
	}

	/**
	 * 释放下载提醒
	 */
	public void releaseHandler(){
		// Rows in download status 1 call into this field while binding, so release it only once no
		// more rows will be bound. The downloader lets go of it too.
		VideoDownloader.getInstance().setHandler(null);
		mDownloadHandler = null;
	}

	@Override
	public void setVideoInfo(View convertView, int position, ViewHolder holder) {
		// The list entry supplies only the wid. Status, title and times come from the stored row,
		// which picks up changes made by clicks and by the downloader.
		OfflineVideo ov = getList().get(position);
		final OfflineVideo video = OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", ov.wid);
		ImageUtil.loadVideoImg(video, holder.videoIv);
		holder.titleTv.setText(video.title);
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		// Duration is stored in seconds and widened to long milliseconds before formatting, so 95
		// becomes 95000L.
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));

		final KeepVideo kv = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", video.wid);

		boolean animationVisible = false;
		// A file on disk means the video is either kept, shown with its size, or offline, shown
		// with the time left until it expires. That time is computed from updateTime and the
		// FLAG_OFFLINE_EXPIRE preference, which defaults to 0.
		if(FileHelper.downloadVideo(video.wid)){
			// This icon is the default for a file on disk and is replaced when a keep record
			// exists.
			holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
			if(kv != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded, FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
				animationVisible = false;
			}else{
				holder.mOfflineTv.setText(mContext.getString(R.string.video_offlined, 
						DateHelper.leavingTime(video.updateTime, PrefsUtil.getLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 0L))));
			}
		}else{
			if(kv != null) {
				holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
				holder.mOfflineTv.setText(R.string.video_keeped);
			}else if(video != null){
				// Status 1 spins and gets live progress, 2 shows paused, 4 shows failed, and any
				// other value (including 0 after a retry) shows waiting.
				if(video.downloadStatus == 1){
					// The row's position is stored along with its TextView so the handler can drop
					// updates once the row scrolls off screen.
					mDownloadHandler.setDownloadView(position, holder.mOfflineTv, video);
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_pause);
					holder.mOfflineTv.setText(R.string.video_offlining);
					animationVisible = true;
				}else if(video.downloadStatus == 2){
					holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
					holder.mOfflineTv.setText(R.string.video_download_pause);
					animationVisible = false;
				}else if(video.downloadStatus == 4){
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_resume);
					holder.mOfflineTv.setText(R.string.video_download_failed);
					animationVisible = false;
				}else{
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);
					holder.mOfflineTv.setText(R.string.video_wait_offline);
					animationVisible = false;
				}
			}else{
				holder.mOfflineImg.setImageResource(R.drawable.ic_offline);
				holder.mOfflineTv.setText(R.string.video_offline);
				animationVisible = false;
			}
		}

		// A recycled view may still carry a spinner from its previous row, so the non-spinning
		// branch clears the animation as well as hiding the view.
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

		// Only the first topic is shown, and a liked topic gets a tag drawable on the right of its
		// text.
		if(CommonUtil.isEmpty(video.getTopics())){
			holder.topicTv.setVisibility(View.GONE);
			holder.topicImg.setVisibility(View.GONE);
		}else{
			holder.topicTv.setVisibility(View.VISIBLE);
			holder.topicImg.setVisibility(View.VISIBLE);
			Topic topic = video.getTopics().get(0);
			holder.topicTv.setText(topic.name);
			boolean isLiked = TopicLike.topicIsLiked(topic.cid);
			ImageUtil.loadImage(String.format(WaquAPI.TOPIC_IMG_URL, topic.cid), holder.topicImg);
			holder.topicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like_tag : 0, 0);
		}

		// The listener captures video and kv as they were at bind time, which stays correct
		// because every state change ends with notifyDataSetChanged and a rebind.
		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(FileHelper.downloadVideo(video.wid) && kv == null){
					Keeper.keep(mContext, OfflineVideoListAdapter.this, video, ((OfflineActivity) mContext).getRefer(), true);
				}else{
					if(video != null){
						// Pausing stops the transfer before saving status 2. Resuming saves 1
						// before starting, and a failed download is reset to 0 (waiting) before it
						// is queued again.
						if(video.downloadStatus == 1){
							DownloadHelper.getInstance().pause(video);
							video.downloadStatus = 2;
							OfflineVideoDao.getInstance().update(video);
						}else if(video.downloadStatus == 2){
							video.downloadStatus = 1;
							OfflineVideoDao.getInstance().update(video);
							DownloadHelper.getInstance().download(video);
						}else if(video.downloadStatus == 4){
							video.downloadStatus = 0;
							OfflineVideoDao.getInstance().update(video);
							DownloadHelper.getInstance().download(video);
						}
						// Rebinding refreshes every icon and lets the handler attach to whichever
						// row is now in status 1.
						notifyDataSetChanged();
					}
				}
			}
		});

		holder.videoMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer(((OfflineActivity) mContext).getRefer());
				mItemMenuPopWindow.show();
			}
		});

		holder.topicImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This image is visible only when topics is non-empty, so get(0) has an element
				// when it is clicked.
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + ((OfflineActivity) mContext).getRefer());
			}
		});

		// The fourth argument is always 1, and the last is 2 without a keep record and 1 with one.
		analyticsScanedWids(video, ((OfflineActivity) mContext).getRefer(), position, 1, kv == null ? 2 : 1);
	}

	/**
	 * Handles downloader messages on what: 0 marks the start time, 1 reports progress for the
	 * tracked video, and 2 and 3 rebind the list.
	 */
	public class DownloadHandler extends Handler{

		private TextView mDownloadView;
		private int mPosition = 0;
		private Video mVideo;
		//开始下载时间
		private long mStartTime;

		public void setDownloadView(int position, TextView downloadView, Video video){
			this.mPosition = position;
			this.mDownloadView = downloadView;
			this.mVideo = video;
		}

		/**
		 * Until a row has registered (both fields null), any message rebinds the list so that a
		 * row which has just entered status 1 can register itself.
		 */
		private void checkStart(){
			if(mVideo == null && mDownloadView == null){
				notifyDataSetChanged();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			checkStart();
			if(mDownloadView == null){
				return;
			}

			// The stored TextView may have been recycled for another position, so updates are
			// applied only while the tracked position is inside the visible range of the list
			// view.
			int fPosition = mView.getFirstVisiblePosition();
			int lPosition = mView.getLastVisiblePosition();
			if(mPosition < fPosition || mPosition > lPosition){
				return ;
			}
			switch (msg.what) {
			case 0:
				mStartTime = System.currentTimeMillis();
				break;
			case 1:
				Video video = (Video) msg.obj;
				// Progress for any video other than the tracked one is ignored. If no message 0
				// has been seen, the first progress message sets the start time.
				if(video.wid.equals(mVideo.wid)){
					if(mStartTime == 0){
						mStartTime = System.currentTimeMillis();
					}
					int downloadSize = msg.arg1;
					int totalSize = msg.arg2;
					// Elapsed time is counted in whole seconds, and a zero result is replaced by 1
					// to avoid dividing by zero. For example, arg1 of 5000 after 10 s shows
					// "500kb/s", and both sizes are multiplied by 1000 before formatting.
					long offset = (System.currentTimeMillis() - mStartTime) / 1000;
					StringBuilder sb = new StringBuilder();
					sb.append(FileHelper.formatFileSize(downloadSize * 1000)).append("/").append(FileHelper.formatFileSize(totalSize * 1000)).append("\n")
					.append(downloadSize / (offset == 0 ? 1 : offset)).append("kb/s");
					mDownloadView.setText(sb.toString());
				}
				break;
			case 2:
			case 3:
				notifyDataSetChanged();
				break;
			}
		}
	}

}
