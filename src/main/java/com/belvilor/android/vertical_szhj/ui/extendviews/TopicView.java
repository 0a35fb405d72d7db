/*
 * Shows one topic as an icon and a name, drawing a like tag to the right of the name when
 * TopicLike reports the topic's cid as liked. Tapping anywhere on the view opens
 * TopicVideosActivity for the topic it holds. setTopic is the only method that fills the icon and
 * name.
 */
package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.ui.TopicVideosActivity;

/**
 * 话题: 图标、名称(已喜欢的带标记), 点击进入话题视频
 */
public class TopicView extends LinearLayout implements View.OnClickListener {

	public Topic mTopic;
	protected ImageView mIconIv;
	protected TextView mNameTv;

	public TopicView(Context context) {
		this(context, null);
	}

	public TopicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.include_topic_view, this);
		mIconIv = (ImageView) findViewById(R.id.iv_topic_icon);
		mNameTv = (TextView) findViewById(R.id.tv_topic_name);
		// The listener is set on the whole view, so a tap anywhere in it opens the topic, not only
		// a tap on the icon or name.
		setOnClickListener(this);
	}

	/**
	 * A null topic is kept as none and leaves the view as it was.
	 */
	public void setTopic(Topic topic) {
		mTopic = topic;
		if (topic == null) {
			return;
		}
		mNameTv.setText(topic.name);
		// Only the right-hand drawable slot is used, and 0 clears it, so a topic that is no longer
		// liked loses its tag when it is set again.
		mNameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, TopicLike.topicIsLiked(topic.cid) ? R.drawable.ic_like_tag : 0, 0);
		// The icon URL is built by formatting TOPIC_IMG_URL with the topic's cid.
		ImageUtil.loadImage(String.format(WaquAPI.TOPIC_IMG_URL, topic.cid), mIconIv);
	}

	@Override
	public void onClick(View v) {
		// A tap before any topic is set, or after a null one, does nothing.
		if (mTopic != null) {
			// getContext() is cast to Activity, so this view must be created with an Activity
			// context.
			TopicVideosActivity.invoke((Activity) getContext(), mTopic);
		}
	}
}
