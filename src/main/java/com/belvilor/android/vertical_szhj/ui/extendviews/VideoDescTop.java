/*
 * Holds a vertical container with one TopicView, created hidden, for the caller to fill and show.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 播放页相关视频列表的头部: 当前视频的话题
 */
public class VideoDescTop extends LinearLayout {

	public TopicView mTopicView;

	public VideoDescTop(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mTopicView = new TopicView(context);
		mTopicView.setVisibility(GONE);
		addView(mTopicView);
	}
}
