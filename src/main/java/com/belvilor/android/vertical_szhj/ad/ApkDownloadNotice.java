/*
 * Downloads an ad's APK through the update service with a progress notification and confirms it
 * with a toast. The ad's app name is stored in prefs first. Then a RemoteViews built from
 * download_notification goes to the service, together with the ids of its progress bar and text
 * view, the downloading, success and failure texts, and the icon.
 */
package com.belvilor.android.vertical_szhj.ad;

import android.content.Context;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.model.Ad;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.config.Constants;

import java.io.File;

/**
 * 下载广告应用的安装包,通知栏显示进度,完成后点击安装
 */
public class ApkDownloadNotice {

	private Context mContext;
	private Ad mAd;

	public ApkDownloadNotice(Context context, Ad ad) {
		mContext = context;
		mAd = ad;
	}

	public void downloadApkAndNotice() {
		// 记下广告应用,下次启动时统计其安装
		PrefsUtil.saveStringPrefs(Constants.FLAG_AD_INSTALL_APP, mAd.app);
		RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.download_notification);
		views.setImageViewResource(R.id.down_img, R.drawable.app_icon);
		// The file is <root>/<app>.apk, so a later download of the same app targets the same path.
		File apk = new File(FileHelper.getRootDirectory(), mAd.app + ".apk");
		ServiceManager.getUpdateService().downloadApk(mContext, mAd.apkUrl, apk, views, R.id.down_pb, R.id.down_tv,
				mContext.getString(R.string.downloading) + mAd.app, mContext.getString(R.string.update_success),
				mContext.getString(R.string.update_failure), R.drawable.app_icon, null);
		CommonUtil.showToast(mContext, mContext.getString(R.string.downloading) + mAd.app, Toast.LENGTH_SHORT);
	}
}
