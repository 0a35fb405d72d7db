package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvilor.android.vertical_szhj.R;

/**
 * The layer over a big video card: thumbnail, title, source badge, play count or hotness stars,
 * publish time, duration, and the play buttons. mVideoClickPlay (shown) plays in the list,
 * mVideoReplay (hidden) plays it again after it ended, mVideoPlay (hidden) opens the player.
 */
public class VideoCtrlAttribute extends RelativeLayout {

	public ImageView mVideoImage;
	public TextView mVideoDesc;
	public ImageView mSourceTypeTv;
	public TextView mPlayCount;
	public StarsView mStarsView;
	public TextView mPubTimeTv;
	public TextView mDurationTv;
	public ImageView mVideoPlay;
	public ImageView mVideoReplay;
	public ImageView mVideoClickPlay;

	public VideoCtrlAttribute(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_video_ctrl_attr, this);
		mVideoImage = (ImageView) findViewById(R.id.img_ctrl_thumbnail);
		mVideoDesc = (TextView) findViewById(R.id.tv_ctrl_desc);
		mSourceTypeTv = (ImageView) findViewById(R.id.img_ctrl_source_type);
		mPlayCount = (TextView) findViewById(R.id.tv_ctrl_play_count);
		mStarsView = (StarsView) findViewById(R.id.v_ctrl_stars);
		mPubTimeTv = (TextView) findViewById(R.id.tv_ctrl_pub_time);
		mDurationTv = (TextView) findViewById(R.id.tv_ctrl_duration);
		mVideoPlay = (ImageView) findViewById(R.id.img_ctrl_play);
		mVideoReplay = (ImageView) findViewById(R.id.img_ctrl_replay);
		mVideoClickPlay = (ImageView) findViewById(R.id.img_ctrl_click_play);
	}
}
