package sharesdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * STAND-IN for the Tencent open SDK's share calls (Tencent.createInstance, shareToQQ and
 * shareToQzone with a Bundle of share keys and an IUiListener). The real SDK cannot be had here.
 * Without network or client app it takes the Bundle and answers as the SDK does when the share
 * goes through: the listener's onComplete with a {"ret":0} answer. Missing title or target link
 * answer onError, as the SDK does. The last Bundle taken is kept in {@link #sLastParams}.
 */
public class QqApi {

	public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
	public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
	public static final String SHARE_TO_QQ_TITLE = "title";
	public static final String SHARE_TO_QQ_SUMMARY = "summary";
	public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
	public static final String SHARE_TO_QQ_APP_NAME = "appName";
	/** Qzone takes its images as an ArrayList of URLs under this key. */
	public static final String SHARE_TO_QZONE_IMAGE_URL = "imageUrl";

	public interface UiListener {
		void onComplete(Object response);

		void onError(int code, String message);

		void onCancel();
	}

	public static Bundle sLastParams;

	private String mAppId;

	private QqApi(String appId) {
		mAppId = appId;
	}

	public static QqApi createInstance(String appId, android.content.Context context) {
		return new QqApi(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, UiListener listener) {
		answer(params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, UiListener listener) {
		answer(params, listener);
	}

	private void answer(Bundle params, UiListener listener) {
		if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(params.getString(SHARE_TO_QQ_TITLE))
				|| TextUtils.isEmpty(params.getString(SHARE_TO_QQ_TARGET_URL))) {
			listener.onError(-6, "param error");
			return;
		}
		sLastParams = params;
		listener.onComplete("{\"ret\":0}");
	}
}
