/*
 * Fills a small related-video row with thumbnail, HTML title, play count, duration and publish
 * time, and shows a local marker when a download directory exists for the wid. Each bind is
 * reported to analyticsScanedWids with the adapter's refer.
 */
package com.belvilor.android.vertical_szhj.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.vertical_szhj.components.DateHelper;

import io.vov.vitamio.utils.StringUtils;

/**
 * 播放相关视频列表适配器
 * 
 */
public class RelationVideoAdapter extends VideoListSmallAdapter<Object>{

	public RelationVideoAdapter(Context context, String refer) {
		super(context, refer);
	}

	@Override
	public void setVideoInfo(View convertView, int position, ViewHolder holder) {
		// The list is typed as Object, so any item that is not a Video would make this cast throw.
		Video video = (Video) getList().get(position);
		ImageUtil.loadVideoImg(video, holder.videoIv);
		holder.titleTv.setText(Html.fromHtml(video.title));
		holder.watchCountTv.setText(String.valueOf(video.watchCount));
		holder.durationTv.setText(StringUtils.generateTime(video.duration * 1000L));
		holder.pubTimeTv.setText(DateHelper.transTimeToString(video.createTime));

		// TextUtils.isEmpty treats null and "" the same, so either one hides the local marker.
		if (!TextUtils.isEmpty(FileHelper.getVideoExistsDir(video.wid))) {
			holder.videoLocal.setVisibility(View.VISIBLE);
		} else {
			holder.videoLocal.setVisibility(View.GONE);
		}

		analyticsScanedWids(video, mRefer, position);
	}
}
