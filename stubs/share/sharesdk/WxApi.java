package sharesdk;

import android.content.Context;
import android.text.TextUtils;

/**
 * STAND-IN for the WeChat open SDK's share call (IWXAPI: registerApp, sendReq with a web page
 * message, the response handed to the app's event handler). The real SDK cannot be had here.
 * Without network or client app it takes the request and answers as the SDK does when the
 * share goes through: sendReq returns true and the handler gets errCode 0. The last request
 * taken is kept in {@link #sLastReq}.
 */
public class WxApi {

	public static final int SCENE_SESSION = 0;
	public static final int SCENE_TIMELINE = 1;
	public static final int ERR_OK = 0;

	/** A web page message: what the chat shows and the link it opens. */
	public static class WebpageMessage {
		public String title;
		public String description;
		public byte[] thumbData;
		public String webpageUrl;
	}

	public static class Req {
		public String transaction;
		public WebpageMessage message;
		public int scene;
	}

	public static class Resp {
		public int errCode;
	}

	public interface EventHandler {
		void onResp(Resp resp);
	}

	public static Req sLastReq;

	private String mAppId;
	private String mRegistered;

	private WxApi(String appId) {
		mAppId = appId;
	}

	public static WxApi createWXAPI(Context context, String appId) {
		return new WxApi(appId);
	}

	public boolean registerApp(String appId) {
		mRegistered = appId;
		return !TextUtils.isEmpty(appId);
	}

	/**
	 * Refused (false) before the app id is registered or without a message.
	 */
	public boolean sendReq(Req req, EventHandler handler) {
		if (TextUtils.isEmpty(mRegistered) || !mRegistered.equals(mAppId) || req.message == null) {
			return false;
		}
		sLastReq = req;
		Resp resp = new Resp();
		resp.errCode = ERR_OK;
		handler.onResp(resp);
		return true;
	}
}
