/*
 * Lists kept videos with their download state, lets the user start, pause and resume downloads,
 * and lets them pick downloaded items in edit mode. Each bind reloads the KeepVideo by wid from
 * KeepVideoDao, so a row shows the stored state rather than the list entry. The constructor gives
 * a DownloadHandler to the VideoDownloader singleton. That handler updates the progress text of
 * the last-bound downloading row and rebinds the list on messages 2 and 3; releaseHandler detaches
 * it. mEditList holds the selected videos.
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
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.DateHelper;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.popwindow.KeepItemMenuPopupWindow;
import com.belvilor.android.vertical_szhj.ui.KeepedActivity;
import com.belvilor.android.vertical_szhj.ui.TopicVideosActivity;

import io.vov.vitamio.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class KeepedListAdapter extends VideoListAdapter<KeepVideo> {

	/**
	 * This item menu is built with this adapter, so menu actions can refer back to the list.
	 */
	private KeepItemMenuPopupWindow mItemMenuPopWindow;
	
	public KeepedListAdapter(Context context) {
		super(context);
		mItemMenuPopWindow = new KeepItemMenuPopupWindow(mContext, this);
		VideoDownloader.getInstance().setHandler(mDownloadHandler);
	}
	
	/**
	 * Takes the handler back from the downloader. After this call, no row with downloadStatus 1
	 * may be bound, because setVideoInfo calls mDownloadHandler without a null check.
	 */
	public void releaseHandler(){
		VideoDownloader.getInstance().setHandler(null);
		mDownloadHandler = null;
	}
	
	/**
	 * Replaces any selection with every fully downloaded video, then rebinds so the checkboxes
	 * redraw.
	 */
	public void selectAll(){
		mEditList.clear();
		mEditList.addAll(getDownloadedList());
		notifyDataSetChanged();
	}
	
	public List<KeepVideo> getDownloadedList(){
		// The list is sized to getCount as an upper bound. The filter is the same file test that
		// decides whether a row shows its edit box, so selectAll picks only rows that can show a
		// checkbox.
		List<KeepVideo> list = new ArrayList<KeepVideo>(getCount());
		for(KeepVideo video : getList()){
			if(FileHelper.downloadRealDownVideo(video.wid)){
				list.add(video);
			}
		}
		return list;
	}
	
	public void unSelectAll(){
		mEditList.clear();
		notifyDataSetChanged();
	}

	@Override
	public void setVideoInfo(View view, final int position, final ViewHolder holder) {
		KeepVideo kv = getList().get(position);
		// The row binds the record freshly loaded by wid, not the list's object, so changes saved
		// to the store appear on the next bind.
		final KeepVideo video = KeepVideoDao.getInstance().getForEq(KeepVideo.class, "wid", kv.wid);
		ImageUtil.loadVideoImg(video, holder.videoIv);
		holder.titleTv.setText(video.title);
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		
		if(mEdit){
			// Outside edit mode this line does not change the box's visibility.
			holder.mEditModel.setVisibility(FileHelper.downloadRealDownVideo(video.wid) ? View.VISIBLE : View.GONE);
		}
		
		if(CommonUtil.isEmpty(video.getTopics())){
			holder.topicTv.setVisibility(View.GONE);
			holder.topicImg.setVisibility(View.GONE);
		}else{
			holder.topicTv.setVisibility(View.VISIBLE);
			holder.topicImg.setVisibility(View.VISIBLE);
			Topic topic = video.getTopics().get(0);
			holder.topicTv.setText(topic.name);
			ImageUtil.loadImage(String.format(WaquAPI.TOPIC_IMG_URL, topic.cid), holder.topicImg);
			boolean topicIsLiked = TopicLike.topicIsLiked(topic.cid);
			holder.topicTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, topicIsLiked ? R.drawable.ic_like_tag : 0, 0);
		}
		
		boolean hasAni = false;
		// The order of checks sets priority. A real downloaded file comes first. Then keepDownload
		// 1 is tested before any downloadStatus. Then status 1 (downloading), 2 (paused) and 4
		// (failed). Any other status falls to the keepDownload 0 versus waiting split.
		if(FileHelper.downloadRealDownVideo(video.wid)){
			hasAni = false;
			holder.mOfflineImg.setImageResource(R.drawable.ic_downloaded);
			holder.mOfflineTv.setText(mContext.getString(R.string.video_downloaded, FileHelper.formatFileSize(FileHelper.getVideoLength(video.wid))));
		}else{
			if (video.keepDownload == 1){
				hasAni = false;
				holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
				holder.mOfflineTv.setText(R.string.video_alear_delete);
			}else if(video.downloadStatus == 1){
				hasAni = true;
				holder.mOfflineImg.setImageResource(R.drawable.ic_download_pause);
				holder.mOfflineTv.setText(R.string.video_downing);
				// Registers this row's position, text view and video with the handler so progress
				// messages can write into it. Only the most recently bound downloading row is
				// tracked.
				mDownloadHandler.setDownloadView(position, holder.mOfflineTv, video);
			} else if (video.downloadStatus == 2){
				hasAni = false;
				holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
				holder.mOfflineTv.setText(R.string.video_download_pause);
			} else if (video.downloadStatus == 4){
				hasAni = false;
				holder.mOfflineImg.setImageResource(R.drawable.ic_download_resume);
				holder.mOfflineTv.setText(R.string.video_download_failed);
			}else{
				if (video.keepDownload == 0){
					hasAni = false;
					holder.mOfflineImg.setImageResource(R.drawable.ic_offline_keep);
					holder.mOfflineTv.setText(R.string.action_download);
				} else {
					hasAni = false;
					holder.mOfflineImg.setImageResource(R.drawable.ic_download_waiting);
					holder.mOfflineTv.setText(R.string.video_wait_down);
				}
			}
		}
		
		if(hasAni){
			Animation animation= AnimationUtils.loadAnimation(mContext, R.anim.rotate_animation);
			LinearInterpolator lin = new LinearInterpolator();
			animation.setInterpolator(lin);
			holder.mOfflineAniImg.setImageResource(R.drawable.ic_offline_ani);
			holder.mOfflineAniImg.setVisibility(View.VISIBLE);
			holder.mOfflineAniImg.setAnimation(animation);
		}else{
			holder.mOfflineAniImg.setAnimation(null);
			holder.mOfflineAniImg.setVisibility(View.GONE);
		}
		
		holder.videoMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer(((KeepedActivity)mContext).getRefer());
				mItemMenuPopWindow.show();
			}
		});
		
		holder.mOfflineImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fully downloaded video ignores the click. keepDownload 0 or 1 becomes 2 with
				// status reset to 0, is saved, and starts downloading. Otherwise the click
				// toggles: status 1 pauses and becomes 2, while 2, 4 or 0 becomes 1 and resumes.
				// Any change ends with a full rebind.
				if(!FileHelper.downloadRealDownVideo(video.wid)){
					if(video.keepDownload == 1 || video.keepDownload == 0){
						video.keepDownload = 2;
						video.downloadStatus = 0;
						KeepVideoDao.getInstance().update(video);
						DownloadHelper.getInstance().download(video);
					}else{
						if (video.downloadStatus == 1){
							DownloadHelper.getInstance().pause(video);
							video.downloadStatus = 2;
							KeepVideoDao.getInstance().update(video);
						}else if(video.downloadStatus == 2  
								|| video.downloadStatus == 4
								|| video.downloadStatus == 0){
							video.downloadStatus = 1;
							DownloadHelper.getInstance().download(video);
							KeepVideoDao.getInstance().update(video);
						}
					}
					notifyDataSetChanged();
				}
			}
		});
		
		// The checkbox image is set on every bind because the holder may still show an earlier
		// row's selection.
		if(mEditList.contains(video)){
			holder.mImgEdit.setImageResource(R.drawable.ic_selected);
		}else{
			holder.mImgEdit.setImageResource(R.drawable.ic_unselected);
		}
		
		holder.mEditModel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mEditList.contains(video)){
					holder.mImgEdit.setImageResource(R.drawable.ic_unselected);
					mEditList.remove(video);
				}else{
					holder.mImgEdit.setImageResource(R.drawable.ic_selected);
					mEditList.add(video);
				}
				// When mListener is set, it is told after each toggle, after mEditList has been
				// updated.
				if(mListener != null){
					mListener.select();
				}
			}
		});
		holder.topicTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + ((KeepedActivity)mContext).getRefer());
			}
		});
		
		holder.topicImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TopicVideosActivity.invoke((Activity)mContext, video.getTopics().get(0));
				Analytics.getInstance().event("litc", "wid:" + video.wid, "tid:" + video.getTopics().get(0).cid, "refer:" + ((KeepedActivity)mContext).getRefer());
			}
		});
		analyticsScanedWids(video, ((KeepedActivity)mContext).getRefer(), position,
				1,
				1);
	}
	
	/**
	 * Field initializers run after super() and before the constructor body, so the constructor
	 * gives VideoDownloader a handler that is already built.
	 */
	private DownloadHandler mDownloadHandler = new DownloadHandler();
	
	public class DownloadHandler extends Handler {
		
		private Video mVideo;
		private TextView mDownloadView;
		private int mPosition;
		private long mStartTime;
		
		public void setDownloadView(int position, TextView downloadView, Video video){
			mPosition = position;
			mDownloadView = downloadView;
			mVideo = video;
		}
		
		/**
		 * While no row is registered, each message rebinds the list, so a download that began
		 * after the last bind gets its row registered through setDownloadView.
		 */
		private void checkStart(){
			if(mVideo == null && mDownloadView == null){
				notifyDataSetChanged();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			checkStart();
			if(mDownloadView != null){
				int fPosition = mView.getFirstVisiblePosition();
				int lPosition = mView.getLastVisiblePosition();
				// Messages are dropped while the tracked position is off screen, because the
				// registered text view may then be showing another row.
				if(mPosition < fPosition || mPosition > lPosition){
					return;
				}
				switch (msg.what) {
				case 0:
					mStartTime = System.currentTimeMillis();
					break;
				// Progress is written only when the message's wid matches the tracked video. arg1
				// and arg2 are scaled by 1000 before formatting. Speed is arg1 divided by the
				// elapsed whole seconds, with 0 seconds treated as 1. Example: arg1 2048 after 4
				// seconds gives "512kb/s".
				case 1:
					Video video = (Video) msg.obj;
					if(video.wid.equals(mVideo.wid)){
						if(mStartTime == 0){
							mStartTime = System.currentTimeMillis();
						}
						int downloadSize = msg.arg1;
						int fileSize = msg.arg2;
						long downloadTime = (System.currentTimeMillis() - mStartTime)/1000;
						// downloaded/total size, then average speed
						StringBuilder sb = new StringBuilder();
						sb.append(FileHelper.formatFileSize(downloadSize * 1000));
						sb.append("/").append(FileHelper.formatFileSize(fileSize * 1000));
						sb.append("\n").append(downloadSize/(downloadTime == 0 ? 1 : downloadTime)).append("kb/s");
						mDownloadView.setText(sb.toString());
					}
					break;
				// Messages 2 and 3 rebind the whole list so every row redraws from the stored
				// state.
				case 2:
				case 3:
					notifyDataSetChanged();
					break;
				}
			}
		}
		
	}
	
}
