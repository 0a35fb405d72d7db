/*
 * Keeps one lazily created QqApi, built from the app id string and the application context, and
 * fills a new Bundle for each share. The agent is itself the listener for both share calls. It
 * turns completion and errors into a short success or failure toast and ignores cancel.
 */
package com.belvilor.android.vertical_szhj.share.tencent;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.vertical_szhj.R;

import java.util.ArrayList;

import sharesdk.QqApi;

/**
 * Shares a video's page to QQ or to Qzone through the Tencent SDK.
 */
public class TencentAgent implements QqApi.UiListener {

	private static TencentAgent mInstance;

	private QqApi mTencent;

	private TencentAgent() {
		mTencent = QqApi.createInstance(Application.getInstance().getString(R.string.tencent_hl_appid), Application.getInstance());
	}

	public static synchronized TencentAgent getInstance() {
		if (mInstance == null) {
			mInstance = new TencentAgent();
		}
		return mInstance;
	}

	public void sendMsgToQQ(Activity activity, String title, String summary, String imageUrl, String targetUrl) {
		Bundle params = new Bundle();
		// Only the QQ share sets the default share type and the app name; the Qzone share sets
		// neither.
		params.putInt(QqApi.SHARE_TO_QQ_KEY_TYPE, QqApi.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QqApi.SHARE_TO_QQ_TITLE, title);
		params.putString(QqApi.SHARE_TO_QQ_SUMMARY, summary);
		params.putString(QqApi.SHARE_TO_QQ_TARGET_URL, targetUrl);
		params.putString(QqApi.SHARE_TO_QQ_IMAGE_URL, imageUrl);
		params.putString(QqApi.SHARE_TO_QQ_APP_NAME, activity.getString(R.string.app_name));
		mTencent.shareToQQ(activity, params, this);
	}

	public void sendMsgToQZone(Activity activity, String title, String summary, String imageUrl, String targetUrl) {
		Bundle params = new Bundle();
		params.putString(QqApi.SHARE_TO_QQ_TITLE, title);
		params.putString(QqApi.SHARE_TO_QQ_SUMMARY, summary);
		params.putString(QqApi.SHARE_TO_QQ_TARGET_URL, targetUrl);
		// Qzone takes a list of image URLs under its own key rather than the single QQ image key,
		// so the one URL goes into a list of one.
		ArrayList<String> images = new ArrayList<String>(1);
		images.add(imageUrl);
		params.putStringArrayList(QqApi.SHARE_TO_QZONE_IMAGE_URL, images);
		mTencent.shareToQzone(activity, params, this);
	}

	@Override
	public void onComplete(Object response) {
		CommonUtil.showToast(Application.getInstance(), R.string.share_success, Toast.LENGTH_SHORT);
	}

	@Override
	public void onError(int code, String message) {
		CommonUtil.showToast(Application.getInstance(), R.string.share_failed, Toast.LENGTH_SHORT);
	}

	@Override
	public void onCancel() {
	}
}
