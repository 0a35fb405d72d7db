/*
 * Fills the shared video row from VideoListAdapter with a history entry's picture, title, play
 * count, duration and time. It hides the topic and offline parts and wires the row menu to the
 * popup with this adapter's refer.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.view.View;

import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.vertical_szhj.components.DateHelper;

import io.vov.vitamio.utils.StringUtils;

/**
 * Rows of the history list; the row menu offers what AdapterItemMenuPopupWindow allows for the
 * refer (share and delete for history).
 */
public class HistoryListAdapter extends VideoListAdapter<HisVideo> {

	private String mRefer;

	public HistoryListAdapter(Context context, String refer) {
		super(context);
		mRefer = refer;
	}

	@Override
	public void setVideoInfo(View convertView, int position, ViewHolder holder) {
		final HisVideo video = getList().get(position);
		ImageUtil.loadVideoImg(video, holder.videoIv);
		holder.titleTv.setText(video.title);
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		// The duration is in seconds and generateTime takes milliseconds, so 95 becomes 95,000.
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));
		// Set on every bind, since holders are reused across positions.
		holder.topicTv.setVisibility(View.GONE);
		holder.topicImg.setVisibility(View.GONE);
		holder.mOfflineTv.setVisibility(View.GONE);
		holder.mOfflineImg.setVisibility(View.GONE);
		holder.mOfflineAniImg.setVisibility(View.GONE);
		holder.videoMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is shared by all rows, so its video and refer are set right before
				// each show.
				mItemMenuPopWindow.setVideo(video);
				mItemMenuPopWindow.setRefer(mRefer);
				mItemMenuPopWindow.show();
			}
		});
	}
}
