/*
 * Parses the server's upgrade reply and keeps it when it is newer than the installed build.
 * preDownload then downloads that version's apk on a worker thread, with a notification showing
 * progress. checkVersionSync has to find a newer version before preDownload does anything, since
 * preDownload reads the version it stored. downloadApk can also be called directly with any URL
 * and file. When the download ends, a tap on the notification opens the installer, or fires the
 * given PendingIntent if it failed.
 */
package com.belvilor.android.framework.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.NetworkService;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.JsonUtil;

import java.io.File;

/**
 * 升级服务: 解析升级应答,下载安装包并在通知栏显示进度
 */
public class UpdateService {

	/** 最近一次检查到的新版本 */
	private PartnerVertion mVertion;

	/**
	 * 解析升级应答
	 * @return 有比当前更新的版本时返回它,否则为null
	 */
	public PartnerVertion checkVersionSync(String updateStr) {
		PartnerVertion pv = JsonUtil.fromJson(updateStr, PartnerVertion.class);
		// A reply that does not parse, or whose versionCode is not above the installed one, yields
		// null and leaves any earlier stored version in place.
		if (pv == null || pv.versionCode <= Application.getInstance().getVersionCode()) {
			return null;
		}
		mVertion = pv;
		return pv;
	}

	/**
	 * 下载checkVersionSync检查到的安装包,通知栏用layout显示进度,失败时点击回到activityClass
	 */
	public void preDownload(Activity context, int layout, int progressId, int textId, int imageId, int image,
			String failure, String success, String downloading, int smallIcon, Class<?> activityClass) {
		// No newer version has been stored yet, so there is nothing to download.
		if (mVertion == null) {
			return;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
		views.setImageViewResource(imageId, image);
		Intent back = new Intent(context, activityClass);
		PendingIntent onFail = PendingIntent.getActivity(context, 0, back, PendingIntent.FLAG_IMMUTABLE);
		// Naming the file by versionCode gives each version its own path, and so its own
		// notification id.
		File apk = new File(FileHelper.getRootDirectory(), "update_" + mVertion.versionCode + ".apk");
		downloadApk(context, mVertion.url, apk, views, progressId, textId, downloading, success, failure, smallIcon, onFail);
	}

	/**
	 * 在工作线程下载安装包,通知栏显示进度;完成后点击通知安装,失败时点击执行onFail
	 */
	public void downloadApk(final Context context, final String url, final File apk, final RemoteViews views,
			final int progressId, final int textId, final String downloading, final String success,
			final String failure, final int smallIcon, final PendingIntent onFail) {
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id comes from the file path, so a second download to the same file reuses the same
		// notification.
		final int id = apk.getAbsolutePath().hashCode();
		new Thread() {
			@Override
			public void run() {
				Notification.Builder builder = newNotificationBuilder(context, "download").setSmallIcon(smallIcon)
						.setOngoing(true).setContent(views);
				views.setTextViewText(textId, downloading);
				views.setProgressBar(progressId, 100, 0, false);
				nm.notify(id, builder.build());
				boolean ok = load(url, apk, nm, id, builder, views, progressId);
				views.setTextViewText(textId, ok ? success : failure);
				PendingIntent pi = onFail;
				if (ok) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Using id as the request code keeps each apk's install intent distinct from
					// the others.
					pi = PendingIntent.getActivity(context, id, install, PendingIntent.FLAG_IMMUTABLE);
				}
				// The final update drops ongoing and sets auto-cancel, so one tap opens the
				// installer or onFail and dismisses the notification.
				nm.notify(id, builder.setOngoing(false).setAutoCancel(true).setContentIntent(pi).build());
			}
		}.start();
	}

	private boolean load(String url, File apk, final NotificationManager nm, final int id,
			final Notification.Builder builder, final RemoteViews views, final int progressId) {
		// Writes to a .tmp file and renames it only after the download succeeds, so the apk path
		// never holds a partial file.
		File tmp = new File(apk.getPath() + ".tmp");
		apk.getParentFile().mkdirs();
		// A one-element array, because the listener cannot assign a captured local variable.
		final int[] percent = {0};
		boolean ok = ServiceManager.getNetworkService().download(url, tmp, new NetworkService.OnProgressListener() {
			@Override
			public boolean onProgress(long done, long total) {
				// Updates the notification only when the whole percent rises. For example, 512 of
				// 1000 bytes gives 51, and a later 515 still gives 51, so no update. An unknown
				// total (0 or less) shows no progress.
				if (total > 0 && done * 100 / total > percent[0]) {
					percent[0] = (int) (done * 100 / total);
					views.setProgressBar(progressId, 100, percent[0], false);
					nm.notify(id, builder.build());
				}
				return true;
			}
		});
		// A failed rename also counts as a failed download.
		return ok && tmp.renameTo(apk);
	}

	/**
	 * 通知的Builder(8.0起放在channel通知渠道里)
	 */
	public static Notification.Builder newNotificationBuilder(Context context, String channel) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel's name equals its id, and low importance means no sound. Creating an
			// existing channel again with the same values does nothing, so calling this for each
			// download is harmless.
			nm.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
			return new Notification.Builder(context, channel);
		}
		// Before 8.0 there are no channels, so the channel argument goes unused.
		return new Notification.Builder(context);
	}
}
