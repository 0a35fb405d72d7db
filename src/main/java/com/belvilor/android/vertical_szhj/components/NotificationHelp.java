/*
 * Builds two kinds of notification for one video on a shared builder: a big-text one with offline
 * and save actions, and one with a custom layout showing icon and title. Every PendingIntent opens
 * MainActivity with the wid and an action key, and the activity acts on those extras.
 */
package com.belvilor.android.vertical_szhj.components;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.update.UpdateService;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.ui.MainActivity;

/**
 * 推荐视频的通知: 点击打开主界面播放(notification_extra为wid),大视图另带离线/保存
 */
public class NotificationHelp {

	/**
	 * 大视图样式: 标题全文及离线、保存两个操作
	 */
	public static Notification getBigViewNotification(Context context, Video video) {
		// The title serves as both the collapsed text and the expanded big text.
		return newBuilder(context, video)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(video.title)
				.setStyle(new Notification.BigTextStyle().bigText(video.title))
				.addAction(R.drawable.ic_item_offlined, context.getString(R.string.action_offline),
						getIntent(context, video, "ac_offline", 1))
				.addAction(R.drawable.ic_item_keep, "保存", getIntent(context, video, "ac_save", 2))
				.build();
	}

	/**
	 * 自定义视图样式: 图标和标题
	 */
	public static Notification getCustomNotification(Context context, Video video) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.download_notification);
		views.setImageViewResource(R.id.down_img, R.drawable.app_icon);
		views.setTextViewText(R.id.down_tv, video.title);
		// download_notification also serves downloads, so its progress bar is hidden here.
		views.setViewVisibility(R.id.down_pb, View.GONE);
		return newBuilder(context, video).setContent(views).build();
	}

	private static Notification.Builder newBuilder(Context context, Video video) {
		// Tapping the body sends a null action key with request code 0, and the notification
		// cancels itself.
		return UpdateService.newNotificationBuilder(context, "latest_video")
				.setSmallIcon(R.drawable.app_icon)
				.setTicker(video.title)
				.setAutoCancel(true)
				.setContentIntent(getIntent(context, video, null, 0));
	}

	/**
	 * 打开主界面处理该视频: action为null时播放
	 */
	private static PendingIntent getIntent(Context context, Video video, String action, int requestCode) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("notification_extra", video.wid);
		intent.putExtra("notification_action_key", action);
		// These intents differ only in extras, which PendingIntent matching ignores, so request
		// codes 0, 1 and 2 keep three separate PendingIntents. FLAG_UPDATE_CURRENT then puts the
		// newest wid into each of them.
		return PendingIntent.getActivity(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
