package com.belvilor.android.vertical_szhj.share.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.vertical_szhj.R;

import sharesdk.WeiboApi;

/**
 * Posts a share text to Sina Weibo, signing in through the client first when there is no token.
 * Activities that share must hand their results to {@link #shareSsoHandler}.
 */
public class SinaAgent {

	private static SinaAgent mInstance;

	private String mAccessToken;
	private WeiboApi.SsoHandler mSsoHandler;

	public static synchronized SinaAgent getInstance() {
		if (mInstance == null) {
			mInstance = new SinaAgent();
		}
		return mInstance;
	}

	public void sendMsgToSinaWeibo(Activity activity, final String text) {
		if (mAccessToken != null) {
			update(text);
			return;
		}
		mSsoHandler = new WeiboApi.SsoHandler(activity, activity.getString(R.string.sina_wb_appkey));
		mSsoHandler.authorize(new WeiboApi.AuthListener() {
			@Override
			public void onComplete(Bundle values) {
				mAccessToken = values.getString("access_token");
				update(text);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void update(String text) {
		WeiboApi.update(mAccessToken, text, new WeiboApi.RequestListener() {
			@Override
			public void onComplete(String response) {
				CommonUtil.showToast(Application.getInstance(), R.string.share_success, Toast.LENGTH_SHORT);
			}

			@Override
			public void onError(String message) {
				CommonUtil.showToast(Application.getInstance(), R.string.share_failed, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Hands an activity result to the sign-on under way, if any.
	 */
	public void shareSsoHandler(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
