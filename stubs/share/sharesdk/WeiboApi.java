package sharesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * STAND-IN for the Sina Weibo SDK's sign-in and post calls (SsoHandler.authorize and
 * authorizeCallBack, the status update API). The real SDK cannot be had here. Without network
 * or client app, authorize answers through authorizeCallBack as the client does when the user
 * agrees (an access token in the result extras), and update answers onComplete with the new
 * status as the API does when the post goes through. The last text posted is kept in
 * {@link #sLastText}.
 */
public class WeiboApi {

	/** The request code the SDK's single sign-on uses. */
	public static final int REQUEST_CODE_SSO_AUTH = 32973;

	public interface AuthListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	public interface RequestListener {
		void onComplete(String response);

		void onError(String message);
	}

	public static String sLastText;

	/**
	 * Single sign-on through the client app.
	 */
	public static class SsoHandler {
		private String mAppKey;
		private AuthListener mListener;

		public SsoHandler(Activity activity, String appKey) {
			mAppKey = appKey;
		}

		public void authorize(AuthListener listener) {
			mListener = listener;
			Intent result = new Intent();
			result.putExtra("access_token", "token-" + mAppKey);
			authorizeCallBack(REQUEST_CODE_SSO_AUTH, Activity.RESULT_OK, result);
		}

		/**
		 * Must get the caller's activity results; only the sign-on's request code is answered.
		 */
		public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
			if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
				return;
			}
			AuthListener listener = mListener;
			mListener = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				listener.onComplete(data.getExtras());
			} else {
				listener.onCancel();
			}
		}
	}

	/**
	 * Posts a status as the token's user.
	 */
	public static void update(String token, String text, RequestListener listener) {
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(text)) {
			listener.onError("invalid request");
			return;
		}
		sLastText = text;
		listener.onComplete("{\"id\":1,\"text\":\"" + text.replace("\"", "\\\"") + "\"}");
	}
}
