package com.belvilor.android.vertical_szhj.wxapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.vertical_szhj.R;

import java.io.ByteArrayOutputStream;

import sharesdk.WxApi;

/**
 * Shares a video's page to a WeChat chat or to the moments through the WeChat SDK.
 */
public class WXAgent {

	/**
	 * The SDK takes thumbnails up to 32 KB, so the cover is scaled to this square.
	 */
	private static final int THUMB_SIZE = 120;

	private static WxApi mApi;

	private static WxApi getApi() {
		if (mApi == null) {
			String appId = Application.getInstance().getString(R.string.weixin_appid);
			mApi = WxApi.createWXAPI(Application.getInstance(), appId);
			mApi.registerApp(appId);
		}
		return mApi;
	}

	/**
	 * @param bmp the cover; null uses the app icon
	 * @param timeline true for the moments, false for a chat
	 */
	public static void sendMsgToWx(String title, Bitmap bmp, String description, String url, boolean timeline) {
		WxApi.WebpageMessage msg = new WxApi.WebpageMessage();
		msg.webpageUrl = url;
		msg.title = title;
		msg.description = description;
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.app_icon);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true).compress(Bitmap.CompressFormat.JPEG, 85, out);
		msg.thumbData = out.toByteArray();

		WxApi.Req req = new WxApi.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = timeline ? WxApi.SCENE_TIMELINE : WxApi.SCENE_SESSION;
		boolean sent = getApi().sendReq(req, new WxApi.EventHandler() {
			@Override
			public void onResp(WxApi.Resp resp) {
				if (resp.errCode == WxApi.ERR_OK) {
					CommonUtil.showToast(Application.getInstance(), R.string.share_success, Toast.LENGTH_SHORT);
				}
			}
		});
		if (!sent) {
			CommonUtil.showToast(Application.getInstance(), R.string.share_failed, Toast.LENGTH_SHORT);
		}
	}
}
