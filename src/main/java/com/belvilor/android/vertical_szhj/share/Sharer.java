/*
 * Shares a video to chat and social services. share asks getApps which targets are available,
 * shows them in a chooser dialog, maps the tapped label to a SHARE_TYPE constant, and passes it to
 * shareVideoBy. shareVideoBy checks the network, sends the cleaned title, a description string, an
 * image link and a share link through the matching service agent, then logs an "sv" analytics
 * event. A target appears only when its app id or key string resource is non-empty. The Chinese
 * labels tie getApps to the dialog handler, so both must use the same exact text.
 */
package com.belvilor.android.vertical_szhj.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.widget.Toast;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.store.model.AppInfo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.vertical_szhj.R;
import com.belvilor.android.vertical_szhj.share.sina.SinaAgent;
import com.belvilor.android.vertical_szhj.share.tencent.TencentAgent;
import com.belvilor.android.vertical_szhj.ui.adapters.AppsAdapter;
import com.belvilor.android.vertical_szhj.wxapi.WXAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Sharer {
	
	/**
	 * The chosen value is also reported as "target" in the analytics event.
	 */
	public static final int SHARE_TYPE_WX = 0;
	public static final int SHARE_TYPE_WX_FRIEND = 1;
	public static final int SHARE_TYPE_QQ = 2;
	public static final int SHARE_TYPE_SINA_WEIBO = 3;
	public static final int SHARE_TYPE_QZONE = 4;
	public static final int SHARE_TYPE_RENREN = 5;
	public static final int SHARE_TYPE_TENCENT_WEIBO = 6;
	public static final int SHARE_TYPE_BLUTOOTH = 7;
	
	/**
	 * 分享图片地址
	 */
	public static final String shareVideoImgUrl = "http://picstat.appvendor.example/is/img/";
	/**
	 * The video's wid is appended to the end of this link, after the appname parameter filled from
	 * Config.CLIENT_TAG. The QQ, Qzone and Weibo branches append the wid to shareVideoImgUrl the
	 * same way.
	 */
	public static String shareVideoUrl = "http://www.appvendor.example/vshare/index.php?appname="+Config.CLIENT_TAG+"&wid=";
	
	private static void shareVideoBy (int type, Activity activity, Video video, String sid, String refer) {
		// When offline, a toast is shown and nothing is sent or logged.
		if (!NetworkUtil.isConnected(activity)) {
			CommonUtil.showToast(activity, R.string.net_error, Toast.LENGTH_SHORT);
			return;
		}
		switch (type) {
		case SHARE_TYPE_WX:
		case SHARE_TYPE_WX_FRIEND:
			// Looks for the thumbnail in the image disk cache by its hashed URL with a ".0"
			// suffix. decodeFile returns null when that file is missing or unreadable, and the
			// null bitmap is passed on as is.
			File img = new File(FileHelper.getImagesDir(), ImageCache.hashKeyForDisk(ImageUtil.getImgUrl(video)) + ".0");
			Bitmap bmp = BitmapFactory.decodeFile(img.getPath());
			// Html.fromHtml strips markup from the title. The final flag is true only for
			// SHARE_TYPE_WX_FRIEND, which selects the circle-of-friends variant of the send.
			WXAgent.sendMsgToWx(Html.fromHtml(video.title).toString(),
					bmp, activity.getString(R.string.weixi_app_about), shareVideoUrl + video.wid, type == SHARE_TYPE_WX_FRIEND);
			break;
			
		case SHARE_TYPE_QQ:
			TencentAgent.getInstance().sendMsgToQQ(activity, Html.fromHtml(video.title).toString(), 
					activity.getString(R.string.weixi_app_about), shareVideoImgUrl + video.wid, shareVideoUrl + video.wid);
			
			break;
			
		case SHARE_TYPE_QZONE:
			TencentAgent.getInstance().sendMsgToQZone(activity, Html.fromHtml(video.title).toString(),
					activity.getString(R.string.weixi_app_about), shareVideoImgUrl + video.wid, shareVideoUrl + video.wid);
			
			break;
			
		case SHARE_TYPE_SINA_WEIBO:
			// Weibo takes a single text: the title followed directly by the share link, with no
			// separator.
			SinaAgent.getInstance().sendMsgToSinaWeibo(activity, Html.fromHtml(video.title)+ shareVideoUrl + video.wid);
			break;

		default:
			break;
		}
		
		// Logged for every type that passed the network check, including ones no case handles.
		Analytics.getInstance().event("sv", "wid:" + video.wid, "tid:" + sid, "refer:" + refer, "target:" + type);
	}
	
	public static void share (final Activity activity, final Video video, final String refer, final String sid) {
		
		// The target list is rebuilt on each call, so it reflects the current resource values.
		final List<AppInfo> list = getApps(activity);
		final AppsAdapter adapter = new AppsAdapter(activity);
		adapter.setList(list);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("请选择");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            	// Stays -1 when no label matches. That reaches the default branch, so nothing is
            	// sent, but the analytics event still logs target:-1.
            	int shareType = -1;
            	// The dialog index i is a position in the adapter list, which keeps the order
            	// getApps produced.
            	String label = adapter.getList().get(i).label;
            	if (label.equals("分享给微信好友")) {
            		shareType = SHARE_TYPE_WX;
            	} else if (label.equals("分享到微信朋友圈")) {
            		shareType = SHARE_TYPE_WX_FRIEND;
            	} else if (label.equals("分享到QQ")) {
            		shareType = SHARE_TYPE_QQ;
            	} else if (label.equals("分享到微博")) {
            		shareType = SHARE_TYPE_SINA_WEIBO;
            	} else if (label.equals("分享到QQ空间")) {
            		shareType = SHARE_TYPE_QZONE;
            	} 
            	shareVideoBy(shareType, activity, video, sid, refer);
            }
        });
        builder.show();
	}
	
	public static List<AppInfo> getApps(Context activity) {
		List<AppInfo> list = new ArrayList<AppInfo>(6);
		// Targets are added in groups, each only when its resource string is non-empty: the two
		// WeChat entries, then Weibo, then QQ and Qzone. If only the Weibo key is set, the dialog
		// shows a single entry.
		if (!StringUtil.isNull(Application.getInstance().getString(R.string.weixin_appid))) {
			AppInfo wxApp = new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_weixin), "分享给微信好友");
			list.add(wxApp);
			AppInfo wxFriAPp = new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_weixin_friend), "分享到微信朋友圈");
			list.add(wxFriAPp);
		}
		if (!StringUtil.isNull(Application.getInstance().getString(R.string.sina_wb_appkey))) {
			AppInfo sinaApp = new AppInfo (activity.getResources().getDrawable(R.drawable.app_share_sina), "分享到微博");
			list.add(sinaApp);
		}
		if (!StringUtil.isNull(Application.getInstance().getString(R.string.tencent_hl_appid))) {
			AppInfo qqApp = new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_qq), "分享到QQ");
			list.add(qqApp);
			AppInfo qqZoneApp = new AppInfo(activity.getResources().getDrawable(R.drawable.app_share_qzone), "分享到QQ空间");
			list.add(qqZoneApp);
		}
		return list;
	}
	
}
