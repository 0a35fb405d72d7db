/*
 * Broadcast receiver that decides whether to push one video tip notification per day and per
 * network type. onReceive drops broadcasts meant for another package, and goes on only if the app
 * has not launched today or Wi-Fi is down, and only between 8:00 and 22:59. It then checks a
 * stored day flag and either runs schedule at once or posts a delayed handler message. On Wi-Fi it
 * fetches one video from the server; otherwise it picks a downloaded video that is not yet in the
 * play history. showNotification posts the notification and writes the day flag, which relies on
 * checkCurrentTip having set mTipDay first.
 */
package com.belvilor.android.vertical_szhj.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.ScanVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;
import com.belvilor.android.vertical_szhj.WaquApplication;
import com.belvilor.android.vertical_szhj.config.Constants;
import com.belvilor.android.vertical_szhj.config.ParamBuilder;
import com.belvilor.android.vertical_szhj.config.WaquAPI;
import com.belvilor.android.vertical_szhj.content.VideosContent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 最新视频提示
 * 1.wifi下提取服务器最新的一支视频推荐
 * 2.非wifi下推荐本地未播放的视频
 */
public class LatestVideoTipReceiver extends BroadcastReceiver{
	/** 定时展示最新视频 */
	public final static String ACTION_LATEST_VIDEO = "waqu_action_latest_video_tip";
	/**
	 * When this extra is present the tip is built right away; without it the work is deferred
	 * through the application handler.
	 */
	public static final String EXTRA_INTENT_DATA = "show_latest_tip_network";
	/**提示推荐显示标志(wifi下)*/
	private static final String PREF_FLAG_LATEST_VIDEO_WIFI = "pref_flag_latest_video_wif";
	/** 提示推荐显示标志(非wifi下) */
	private static final String PREF_FLAG_LATEST_VIDEO_NONE = "pref_flag_latest_video_none";
	/**
	 * Day key from DateUtil.getYearConcatDay, set in checkCurrentTip and stored by
	 * showNotification.
	 */
	private String mTipDay;
	
	/**
	 * Network state captured once per onReceive; it chooses both the flag key and where the tip
	 * video comes from.
	 */
	private boolean isNoneWifi;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only this action is checked against the package extra; other actions pass straight
		// through.
		if(ACTION_LATEST_VIDEO.equals(intent.getAction())){
			String packageName = intent.getStringExtra("package");
			if(!context.getPackageName().equals(packageName)){
				return;
			}
		}
		isNoneWifi = !NetworkUtil.isWifiAvailable();
		/** 获取上一次启动日 查看是否是第一次启动 */
		Calendar calen = Calendar.getInstance();
		calen.setTimeInMillis(PrefsUtil.getLongPrefs(Constants.FLAG_LATEST_LAUNCH_DATE, 0));
		/**当天未启动过或者不在wifi下*/
		if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != calen.get(Calendar.DAY_OF_YEAR)
				|| isNoneWifi) {
			Calendar cal = Calendar.getInstance();
			// Tips are skipped before 8:00 and after 22:59; for example, at 23:15 HOUR_OF_DAY is
			// 23 and the method returns.
			if (cal.get(Calendar.HOUR_OF_DAY) < 8 || cal.get(Calendar.HOUR_OF_DAY) > 22) {
				return;
			}
			/**判断是否显示过了当前的视频*/
			if(!checkCurrentTip()){
				if (intent.hasExtra(EXTRA_INTENT_DATA)) {
					schedule(context);
				} else {
				// Removing any pending message first keeps a single tip request queued, and it
				// fires 60000 ms, one minute, later.
				WaquApplication.getInstance().mHandler.removeMessages(WaquApplication.MSG_SHOW_LATEST_VIDEO_TIP);
				WaquApplication.getInstance().mHandler.sendEmptyMessageDelayed(
						WaquApplication.MSG_SHOW_LATEST_VIDEO_TIP,60000);
				}
			}
			
		}
	}
	/**判断是否显示过提示推荐视频*/
	private boolean checkCurrentTip() {
		/**判断日期是否相等,这里都以天为单位*/
		mTipDay = DateUtil.getYearConcatDay();
		String currentValue  = PrefsUtil.getStringPrefs(isNoneWifi ? PREF_FLAG_LATEST_VIDEO_NONE : PREF_FLAG_LATEST_VIDEO_WIFI, "");
		// Separate keys for Wi-Fi and no Wi-Fi let one tip show per day on each network type.
		return currentValue.equals(mTipDay);
	}
	
	private void schedule(Context context) {
		if (isNoneWifi) {
			showLocalUnPlayVideo(context);// 本地未看视频
		} else {
			showOnlineVideo(context);//wifi,显示服务器端视频
		}
	}
	
	/**
	 * 发起到通知栏通知显示
	 * @param video：推送的对象
	 * @param context:上下文
	 */
	private void showNotification(Video video, Context context) {
		if (video == null) {
			return;
		}
		Notification notifcation = null;
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			notifcation = NotificationHelp.getBigViewNotification(context,video);//大视图样式
		}else {
			notifcation = NotificationHelp.getCustomNotification(context,video);//自定义视图样式
		}
		long id = System.currentTimeMillis();
		NotificationManager mNotificationManager = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the current millis with its first four digits dropped so it fits
		// an int, e.g. 1234567890123 becomes 567890123, and tips posted at different moments get
		// different ids.
		mNotificationManager.notify(Integer.parseInt(String.valueOf(id).substring(4, String.valueOf(id).length())), notifcation);//long类型截取substring
		Analytics.getInstance().event("slv",  "wid:" + video.wid,"from:pnlv");//推送最新视频成功统计
		// The day flag is written only after a notification is posted. A null video returns early
		// and leaves the flag unset, so a later broadcast can try again.
		PrefsUtil.saveStringPrefs(isNoneWifi ? PREF_FLAG_LATEST_VIDEO_NONE : PREF_FLAG_LATEST_VIDEO_WIFI, mTipDay);
	}
	
	/**
	 * 显示本地未播放视频
	 */
	private void showLocalUnPlayVideo(Context context) {
		List<ZeromVideo> localVideos = ZeromVideoDao.getInstance().getDownloadedList(true);
		if (!CommonUtil.isEmpty(localVideos)) {
			List<HisVideo> hisVideos = HisVideoDao.getInstance().getVideos();
			// Builds a wid map of played videos so each local video is checked in constant time.
			// The first unplayed one is shown and saved to history so the next tip picks another;
			// if all are played, nothing is shown.
			if (!CommonUtil.isEmpty(hisVideos)) {
				HashMap<String, Video> hisVideoMap = new HashMap<String, Video>(hisVideos.size());
				for(Video video : hisVideos){
					hisVideoMap.put(video.wid, video);
				}
				for(Video video : localVideos){
					if(hisVideoMap.get(video.wid) == null){//本地视频未播放该视频就作为推荐
						showNotification(video,context);
						HisVideoDao.getInstance().save(new HisVideo(video));
						return;
					}
				}
			} else {//第一次获取
				// With an empty history, the first local video is shown without being recorded in
				// history.
				showNotification(localVideos.get(0),context);
			}
		}
	}
	
	/**
	 * 显示服务器推荐视频
	 */
	private void showOnlineVideo(final Context context) {
		new AsyncTask<Void, Void, String>(){
			private String geRequestUrl(){
				ParamBuilder pb = new ParamBuilder();
				// Asks the server for a single video from PREVIOUS_VIDEOS.
				pb.append("size", 1);
				return WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.PREVIOUS_VIDEOS);
			}
			@Override
			protected String doInBackground(Void... params) {
				String url = geRequestUrl();
				System.out.println("url = " + url);
				// The request runs on the background thread; onPostExecute parses the result on
				// the UI thread.
				return ServiceManager.getNetworkService().getSync(url);
			}
			@Override
			protected void onPostExecute(String result) {
				if(!StringUtil.isNull(result)){
					VideosContent vc = JsonUtil.fromJson(result, VideosContent.class);
					if(vc != null && !CommonUtil.isEmpty(vc.datas)){
						ScanVideo video = vc.datas.get(0);
						showNotification(video,context);
						// The ScanVideo table is cleared and refilled with only this video, along
						// with its topics.
						ScanVideoDao.getInstance().deleteAll(ScanVideo.class);
						ScanVideoDao.getInstance().save(video);
						TopicDao.getInstance().saveTopics(video.wid, video.getTopics());
					}
				}
			}
		}.execute();
	}
}
