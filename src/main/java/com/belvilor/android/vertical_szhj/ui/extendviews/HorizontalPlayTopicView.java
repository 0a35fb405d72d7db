/*
 * Reuses the topic view unchanged, except that its name text turns white to show over video.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * 横屏播放时显示在视频上的话题(白字)
 */
public class HorizontalPlayTopicView extends TopicView {

	public HorizontalPlayTopicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mNameTv.setTextColor(Color.WHITE);
	}
}
