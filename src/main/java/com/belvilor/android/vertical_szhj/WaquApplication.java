package com.belvilor.android.vertical_szhj;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvilor.android.framework.Application;
import com.belvilor.android.vertical_szhj.components.LatestVideoTipReceiver;
import com.belvilor.android.vertical_szhj.components.TopicLike;
import com.belvilor.android.vertical_szhj.config.Settings;
import com.belvilor.android.vertical_szhj.utils.UpdateUtil;

/**
 * The app's application: runs the upgrade steps and the start-up setup, and handles the
 * delayed messages the components post.
 */
public class WaquApplication extends Application {

	/** Posted by TopicLike after a like or unlike: refresh the recommended topics. */
	public static final int MSG_TOPIC_LIKE_CHANGED = 10000;

	/** Posted by LatestVideoTipReceiver: show the latest-video tip now. */
	public static final int MSG_SHOW_LATEST_VIDEO_TIP = 10002;

	/** Posted by NetworkChangeReceiver: check whether a latest-video tip is due. */
	public static final int MSG_CHECK_LATEST_VIDEO_TIP = 10003;

	public Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TOPIC_LIKE_CHANGED:
				TopicLike.refreshTopicRecomCache();
				break;
			case MSG_SHOW_LATEST_VIDEO_TIP:
				sendLatestVideoTip(true);
				break;
			case MSG_CHECK_LATEST_VIDEO_TIP:
				sendLatestVideoTip(false);
				break;
			}
		}
	};

	public static WaquApplication getInstance() {
		return (WaquApplication) Application.getInstance();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		UpdateUtil.updateBefore();
		Settings.sysInit(this);
	}

	/**
	 * Broadcasts the latest-video action to LatestVideoTipReceiver; with show, the receiver
	 * shows the tip instead of scheduling it.
	 */
	private void sendLatestVideoTip(boolean show) {
		Intent intent = new Intent(LatestVideoTipReceiver.ACTION_LATEST_VIDEO);
		intent.setPackage(getPackageName());
		intent.putExtra("package", getPackageName());
		if (show) {
			intent.putExtra(LatestVideoTipReceiver.EXTRA_INTENT_DATA, true);
		}
		sendBroadcast(intent);
	}
}
